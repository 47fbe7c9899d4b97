/*
 * Settings list item binding the engine-enabled flag and its change callback to a
 * SettingsControlCard.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.SettingsEngineItem(
    engineEnabled: Boolean,
    onEngineChanged: (Boolean) -> Unit,
) {
    // The status label follows the same flag as the switch.
    SettingsControlCard(
        "Protecție activată",
        engineEnabled,
        onEngineChanged,
        if (engineEnabled) "Activă" else "În pauză",
    )
}
