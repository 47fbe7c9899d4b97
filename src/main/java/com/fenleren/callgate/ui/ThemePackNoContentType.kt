/*
 * Content-type function that returns null for every pack, giving no type distinctions.
 */
package com.fenleren.callgate.ui

internal object ThemePackNoContentType : (ThemePack) -> Any? {
    override fun invoke(pack: ThemePack): Any? = null
}
