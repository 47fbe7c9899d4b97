/*
 * Lays out a Call tile and an SMS tile side by side at equal width, 10 dp apart. Each tile has its
 * own condition: Call depends on dialString and dials exactly that string, while SMS depends on
 * normalizedNumber but sends numberState.value. So Call can be enabled while SMS is disabled, or
 * the reverse.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DialerActionsRow(
    private val dialString: String?,
    private val onDial: (String) -> Unit,
    private val normalizedNumber: String?,
    private val onSms: (String) -> Unit,
    private val numberState: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only this tile passes selected = true, which sets Call apart from SMS, and the click
            // rechecks dialString so onDial never receives null.
            ContactActionTile(
                title = "Call",
                modifier = Modifier.weight(1f),
                selected = true,
                icon = { Icon(Icons.Default.Call, contentDescription = null, modifier = Modifier.size(18.dp)) },
                enabled = dialString != null,
                onClick = {
                    if (dialString != null) onDial(dialString)
                },
            )
            // SMS uses the same enabled condition as the chat and copy tiles and reads the number
            // text when clicked.
            ContactActionTile(
                title = "SMS",
                modifier = Modifier.weight(1f),
                icon = { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null, modifier = Modifier.size(18.dp)) },
                enabled = normalizedNumber != null,
                onClick = {
                    if (normalizedNumber != null) onSms(numberState.value)
                },
            )
        }
    }
}
