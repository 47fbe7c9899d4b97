/*
 * Settings list item that passes the current theme pack from AppearanceSettings and the selection
 * callback to ThemePackSelector.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.SettingsThemePackItem(
    appearanceSettings: AppearanceSettings,
    onThemePackSelected: (ThemePack) -> Unit,
) {
    ThemePackSelector(
        selected = appearanceSettings.themePack,
        onSelected = onThemePackSelected,
    )
}
