/*
 * Orders profiles by the supplied comparator and, only when that reports a tie, by updatedAt
 * ascending, so the earlier-updated profile comes first.
 */
package com.fenleren.callgate.data

internal class UpdatedAtTieBreakComparator(
    private val base: Comparator<CallProfileEntity>,
) : Comparator<CallProfileEntity> {
    override fun compare(
        left: CallProfileEntity,
        right: CallProfileEntity,
    ): Int {
        val baseResult = base.compare(left, right)
        return if (baseResult != 0) {
            baseResult
        } else {
            compareValues(left.updatedAt, right.updatedAt)
        }
    }
}
