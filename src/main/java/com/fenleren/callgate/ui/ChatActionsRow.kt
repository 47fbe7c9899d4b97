/*
 * Renders two equal-width chat tiles in one row, and each passes the current number text to its
 * own callback. Both tiles are enabled only while normalizedNumber is non-null, but they send
 * numberState.value, so whether a tile is enabled and what it sends come from different sources.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ChatActionsRow(
    private val normalizedNumber: String?,
    private val onWhatsApp: (String) -> Unit,
    private val numberState: MutableState<String>,
    private val onNextChat: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The null check repeats the enabled condition, so a click never reaches onWhatsApp
            // without a normalized number.
            ContactActionTile(
                title = "WhatsApp",
                modifier = Modifier.weight(1f),
                enabled = normalizedNumber != null,
                onClick = {
                    if (normalizedNumber != null) onWhatsApp(numberState.value)
                },
            )
            // weight(1f) on both tiles splits the row's width evenly after the 10 dp gap.
            ContactActionTile(
                title = "NextChat",
                modifier = Modifier.weight(1f),
                enabled = normalizedNumber != null,
                onClick = {
                    if (normalizedNumber != null) onNextChat(numberState.value)
                },
            )
        }
    }
}
