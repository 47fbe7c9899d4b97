/*
 * Row of duration chips for the soft-reply cooldown, where each chip sends its fixed hour value to
 * onSoftReplyCooldownChanged and the chip matching the current value is shown selected.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.SettingsSoftReplyCooldownItem(
    softReplyCooldownHours: Int,
    onSoftReplyCooldownChanged: (Int) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only these four values are offered, so a stored value such as 12 matches none of them
        // and no chip is selected.
        listOf(1, 6, 24, 72).forEach { hours ->
            val label = "${hours}h"
            SettingsDurationChip(
                label = label,
                selected = softReplyCooldownHours == hours,
                onClick = { onSoftReplyCooldownChanged(hours) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
