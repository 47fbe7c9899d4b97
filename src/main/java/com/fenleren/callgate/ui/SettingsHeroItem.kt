package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.SettingsHeroItem(
    protectionState: String,
    smsState: String,
    hideBlockedFromSystemLog: Boolean,
) {
    // Only the call-log line is derived here, from the hide flag. The protection and SMS states
    // pass through unchanged.
    SettingsHeroCard(
        protectionState = protectionState,
        smsState = smsState,
        callLogState =
            if (hideBlockedFromSystemLog) {
                "Ascundere solicitată"
            } else {
                "Vizibile în jurnal"
            },
    )
}
