/*
 * Shows two metric cards side by side in one lazy list item: today's blocked count and the active
 * rule count, each turned into text with the same brand accent.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class MobileHomeMetricsItem(
    private val blockedToday: Int,
    private val activeRules: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The row spans the full width with 9 dp between cards and top alignment, so cards of
        // different heights line up at their upper edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both cards use weight(1f), so they split the width left after spacing equally; for
            // example, a 300 dp row minus the 9 dp gap gives each card 145.5 dp.
            MobileMetricCard(
                icon = Icons.Outlined.Shield,
                value = blockedToday.toString(),
                label = "blocate azi",
                accent = CallGateDesign.brandAccent,
                modifier = Modifier.weight(1f),
            )
            MobileMetricCard(
                icon = Icons.Outlined.Checklist,
                value = activeRules.toString(),
                label = "reguli active",
                accent = CallGateDesign.brandAccent,
                modifier = Modifier.weight(1f),
            )
        }
    }
}
