/*
 * Function object that passes each Boolean to AppearanceStore.setHighContrast, for use as a
 * callback.
 */
package com.fenleren.callgate

import com.fenleren.callgate.ui.AppearanceStore

internal class HighContrastSetter(private val delegate: AppearanceStore) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = delegate.setHighContrast(value)
}
