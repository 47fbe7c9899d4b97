/*
 * Shows one full-width copy tile that passes the current number text from numberState to onCopy.
 * The tile is disabled while normalizedNumber is null, and the click handler checks the same
 * condition again.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CopyNumberTile(
    private val normalizedNumber: String?,
    private val onCopy: (String) -> Unit,
    private val numberState: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The icon's null content description leaves the tile title as its only label, and
        // numberState is read when the tile is clicked, not when it is composed.
        ContactActionTile(
            title = "Copy number",
            modifier = Modifier.fillMaxWidth(),
            icon = { Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(18.dp)) },
            enabled = normalizedNumber != null,
            onClick = {
                if (normalizedNumber != null) onCopy(numberState.value)
            },
        )
    }
}
