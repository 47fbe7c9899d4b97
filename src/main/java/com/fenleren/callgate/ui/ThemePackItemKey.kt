/*
 * Turns a list index into the key of the pack there.
 */
package com.fenleren.callgate.ui

internal class ThemePackItemKey(
    private val key: (ThemePack) -> Any,
    private val items: List<ThemePack>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
