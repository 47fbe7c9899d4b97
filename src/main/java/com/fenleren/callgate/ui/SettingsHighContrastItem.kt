/*
 * Settings list item that reads highContrast from AppearanceSettings and sends switch changes
 * through onHighContrastChanged.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.SettingsHighContrastItem(
    appearanceSettings: AppearanceSettings,
    onHighContrastChanged: (Boolean) -> Unit,
) {
    // Only highContrast is read, and the other appearance fields are ignored.
    SettingsControlCard(
        "Contrast ridicat",
        appearanceSettings.highContrast,
        onHighContrastChanged,
        if (appearanceSettings.highContrast) "Activ" else "Standard",
    )
}
