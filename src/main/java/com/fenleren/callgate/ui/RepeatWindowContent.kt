/*
 * Draws the repeat-call window picker, a label above three equal-width chips for 2, 3 and 5
 * minutes. Tapping a chip sends its minutes to onRepeatWindowChanged. The highlighted chip comes
 * from settings.repeatBypassWindowMinutes, so it moves only after the caller supplies updated
 * settings.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenleren.callgate.data.FirewallSettingsEntity

internal class RepeatWindowContent(
    private val settings: FirewallSettingsEntity,
    private val onRepeatWindowChanged: (Int) -> Unit,
) {
    @Composable
    fun Content() {
        // Returning early emits nothing, so the enclosing card has an empty body while the bypass
        // is disabled.
        if (!settings.repeatBypassEnabled) return
        Text(
            text = "Repeat-call window",
            color = GateCyan.copy(alpha = 0.82f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
        Spacer(Modifier.height(10.dp))
        // Each chip has weight 1f, so the width left after the two 8 dp gaps is split evenly. A
        // stored value other than 2, 3 or 5 leaves no chip selected.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip per selectable window length in minutes
            listOf(2, 3, 5).forEach { minutes ->
                FirewallChoiceChip(
                    text = "${minutes}m",
                    selected = settings.repeatBypassWindowMinutes == minutes,
                    modifier = Modifier.weight(1f),
                    onClick = { onRepeatWindowChanged(minutes) },
                )
            }
        }
    }
}
