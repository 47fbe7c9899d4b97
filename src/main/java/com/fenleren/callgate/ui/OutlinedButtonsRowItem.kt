/*
 * Lays out the prefix-block and temporary-block buttons side by side as one lazy list item. Both
 * get weight(1f), so they split the row width evenly around the 10 dp gap, and each click calls
 * its callback with no arguments.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.OutlinedButtonsRowItem(
    onAddPrefixBlock: () -> Unit,
    onAddTemporaryBlock: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        OutlinedButton(onAddPrefixBlock, Modifier.weight(1f)) {
            Text("Prefix block")
        }
        OutlinedButton(onAddTemporaryBlock, Modifier.weight(1f)) {
            Text("Temporary block")
        }
    }
}
