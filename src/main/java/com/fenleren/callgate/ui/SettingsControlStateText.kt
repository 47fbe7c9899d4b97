/*
 * Renders a settings control's state label in small bold padded text, with a colour that depends
 * on whether the control is checked.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SettingsControlStateText(
    checked: Boolean,
    stateText: String,
) {
    // A checked control uses GateCyan, and an unchecked one uses white at 62% opacity so the off
    // state looks dimmer.
    Text(
        text = stateText,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        style = MaterialTheme.typography.bodySmall,
        color = if (checked) GateCyan else Color.White.copy(alpha = 0.62f),
        fontWeight = FontWeight.Bold,
    )
}
