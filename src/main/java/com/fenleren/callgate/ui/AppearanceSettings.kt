/*
 * Holds one immutable snapshot of appearance choices, with defaults for the theme, motion,
 * contrast and background.
 */
package com.fenleren.callgate.ui

data class AppearanceSettings(
    val themePack: ThemePack = ThemePack.AURORA,
    val motionEnabled: Boolean = true,
    val highContrast: Boolean = false,
    val appBackgroundUri: String? = null
)
