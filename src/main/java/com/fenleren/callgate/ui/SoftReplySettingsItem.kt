/*
 * Shows the automatic SMS reply toggle as a lazy-list item, passing the enabled flag and change
 * callback straight to the settings card.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SoftReplySettingsItem(
    private val softReplySmsEnabled: Boolean,
    private val onSoftReplyEnabledChanged: (Boolean) -> Unit,
    private val smsPermissionGranted: Boolean
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        SettingsControlCard(
            "Trimite un SMS automat",
            softReplySmsEnabled,
            onSoftReplyEnabledChanged,
            when {
                !softReplySmsEnabled -> "Dezactivat"
                smsPermissionGranted -> "Pregătit"
                else -> "Permisiune necesară"
            }
        )
    }
}
