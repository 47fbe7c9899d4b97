/*
 * Settings list item that hands the stored app background URI and the choose and clear callbacks
 * to AppBackgroundCard, adding no logic of its own.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.SettingsAppBackgroundItem(
    appearanceSettings: AppearanceSettings,
    onChooseAppBackground: () -> Unit,
    onClearAppBackground: () -> Unit,
) {
    AppBackgroundCard(
        backgroundUri = appearanceSettings.appBackgroundUri,
        onChoose = onChooseAppBackground,
        onClear = onClearAppBackground,
    )
}
