/*
 * Orders profiles ascending by profileId.priority, so the lowest priority sorts first.
 */
package com.fenleren.callgate.data

internal class ProfilePriorityComparator : Comparator<CallProfileEntity> {
    override fun compare(left: CallProfileEntity, right: CallProfileEntity): Int {
        return compareValues(left.profileId.priority, right.profileId.priority)
    }
}
