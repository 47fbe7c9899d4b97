/*
 * Settings list item binding the hideBlockedFromSystemLog flag and its change callback to a
 * SettingsControlCard.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.SettingsHideBlockedItem(
    hideBlockedFromSystemLog: Boolean,
    onHideBlockedChanged: (Boolean) -> Unit,
) {
    // The item holds no state, so the switch and its label change only when the caller supplies a
    // new flag.
    SettingsControlCard(
        "Ascunde apelurile respinse din jurnalul sistemului",
        hideBlockedFromSystemLog,
        onHideBlockedChanged,
        if (hideBlockedFromSystemLog) {
            "Numai în CallGate"
        } else {
            "Vizibil în jurnal"
        },
    )
}
