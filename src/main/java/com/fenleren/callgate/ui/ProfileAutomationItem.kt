/*
 * Passes the automatic-profiles switch state, the active schedule count and the change callback
 * unchanged to ProfileAutomationPanel as one lazy list item, and keeps no state of its own.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ProfileAutomationItem(
    private val automaticProfilesEnabled: Boolean,
    private val activeSchedules: Int,
    private val onAutomaticProfilesChanged: (Boolean) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        ProfileAutomationPanel(
            automaticProfilesEnabled = automaticProfilesEnabled,
            activeSchedules = activeSchedules,
            onAutomaticProfilesChanged = onAutomaticProfilesChanged,
        )
    }
}
