/*
 * Shows a single status text for a profile row, chosen from its selected and active flags.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ProfileRowLabel(
    private val selected: Boolean,
    private val active: Boolean,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            when {
                selected -> "Selected"
                active -> "Active now"
                else -> "Activate"
            },
        )
    }
}
