/*
 * Draws the lazy-list row at a given index by fetching that temporary block from the captured list
 * and passing it, with the remove callback, to TemporaryBlockRow.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenleren.callgate.data.TemporaryBlockEntity

class TemporaryBlockItem(
    private val items: List<TemporaryBlockEntity>,
    private val onRemoveTemporaryBlock: (TemporaryBlockEntity) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val block = items[index]
        TemporaryBlockRow(block, onRemoveTemporaryBlock)
    }
}
