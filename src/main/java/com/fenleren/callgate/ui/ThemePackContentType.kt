/*
 * Looks up the pack at an index and returns its content type.
 */
package com.fenleren.callgate.ui

internal class ThemePackContentType(
    private val contentType: (ThemePack) -> Any?,
    private val items: List<ThemePack>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
