/*
 * Wraps a selection callback and one pack into a no-argument click action.
 */
package com.fenleren.callgate.ui

internal class PackSelectAction(
    private val onSelected: (ThemePack) -> Unit,
    private val pack: ThemePack
) : () -> Unit {
    override fun invoke() {
        onSelected(pack)
    }
}
