/*
 * Function object that passes each Boolean to AppearanceStore.setMotionEnabled, for use as a
 * callback.
 */
package com.fenleren.callgate

import com.fenleren.callgate.ui.AppearanceStore

internal class MotionEnabledSetter(private val delegate: AppearanceStore) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) =
        delegate.setMotionEnabled(enabled)
}
