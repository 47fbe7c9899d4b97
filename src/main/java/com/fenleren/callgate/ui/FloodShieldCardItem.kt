/*
 * Renders the flood-shield settings card as a lazy list item. A switch is bound to
 * floodShieldEnabled, and while the switch is on the card also shows a row of threshold chips and
 * a column of duration rows. Each control only reports the picked value through its callback. The
 * card keeps no state of its own, so the highlighted choice changes only when the caller passes in
 * new settings.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.fenleren.callgate.data.FirewallSettingsEntity

/**
 * Flood Shield card: threshold and block duration choices sit in labeled groups.
 */
@Composable
internal fun LazyItemScope.FloodShieldCardItem(
    settings: FirewallSettingsEntity,
    onFloodShieldEnabled: (Boolean) -> Unit,
    onFloodThresholdChanged: (Int) -> Unit,
    onFloodBlockMinutesChanged: (Int) -> Unit,
) {
    FirewallSwitchCard("Block repeated call bursts", settings.floodShieldEnabled, onFloodShieldEnabled) {
        // The choices are only shown while the shield is switched on
        if (settings.floodShieldEnabled) {
            Text(
                "Calls before block",
                color = GateCyan.copy(alpha = 0.82f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip is selected when floodThreshold equals its count, so a stored value
                // other than 3, 4 or 5 leaves no chip selected. weight(1f) gives the three chips
                // equal widths.
                listOf(3, 4, 5).forEach { count ->
                    FirewallChoiceChip(
                        "$count calls",
                        settings.floodThreshold == count,
                        Modifier.weight(1f),
                    ) { onFloodThresholdChanged(count) }
                }
            }
            // This 14 dp gap is larger than the 10 dp gap under each label, which sets the two
            // groups apart.
            Spacer(Modifier.height(14.dp))
            Text(
                "Temporary block duration",
                color = GateCyan.copy(alpha = 0.82f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.height(10.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // 60, 1440 and 10080 minutes are one hour, one day and one week. As with the
                // chips, the row whose value equals floodBlockMinutes is the selected one.
                listOf(60, 1440, 10080).forEach { minutes ->
                    FirewallChoiceRow(
                        firewallDurationLabel(minutes),
                        settings.floodBlockMinutes == minutes,
                    ) { onFloodBlockMinutesChanged(minutes) }
                }
            }
        }
    }
}
