/*
 * Settings list item that reads motionEnabled from AppearanceSettings and sends switch changes
 * through onMotionEnabledChanged.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.SettingsMotionItem(
    appearanceSettings: AppearanceSettings,
    onMotionEnabledChanged: (Boolean) -> Unit,
) {
    // The label switches between two texts based on the same motionEnabled value.
    SettingsControlCard(
        "Mișcare",
        appearanceSettings.motionEnabled,
        onMotionEnabledChanged,
        if (appearanceSettings.motionEnabled) "Activă" else "Redusă",
    )
}
