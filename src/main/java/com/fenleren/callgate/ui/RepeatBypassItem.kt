/*
 * Shows the emergency-breakthrough switch card. The switch state comes from
 * settings.repeatBypassEnabled, and toggles are reported to onRepeatBypassEnabled. The card body
 * is RepeatWindowContent, which gets the same settings and the window callback.
 */
package com.fenleren.callgate.ui

import androidx.compose.runtime.Composable
import com.fenleren.callgate.data.FirewallSettingsEntity

internal class RepeatBypassItem(
    private val settings: FirewallSettingsEntity,
    private val onRepeatBypassEnabled: (Boolean) -> Unit,
    private val onRepeatWindowChanged: (Int) -> Unit,
) {
    @Composable
    fun Content() {
        FirewallSwitchCard(
            title = "Emergency breakthrough",
            checked = settings.repeatBypassEnabled,
            onCheckedChange = onRepeatBypassEnabled,
        ) {
            // This object is rebuilt on each composition and draws nothing while the bypass is
            // off.
            RepeatWindowContent(
                settings = settings,
                onRepeatWindowChanged = onRepeatWindowChanged,
            ).Content()
        }
    }
}
