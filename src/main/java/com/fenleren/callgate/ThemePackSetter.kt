/*
 * Function object that passes each ThemePack to AppearanceStore.setThemePack, for use as a UI
 * callback.
 */
package com.fenleren.callgate

import com.fenleren.callgate.ui.AppearanceStore
import com.fenleren.callgate.ui.ThemePack

internal class ThemePackSetter(private val delegate: AppearanceStore) : (ThemePack) -> Unit {
    override fun invoke(value: ThemePack) = delegate.setThemePack(value)
}
