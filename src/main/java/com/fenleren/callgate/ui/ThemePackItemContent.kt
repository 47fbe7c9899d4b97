/*
 * Draws the theme pack at a lazy-list index as a fixed-width preview card that is marked when it
 * is the current selection.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ThemePackItemContent(
    private val items: List<ThemePack>,
    private val selected: ThemePack,
    private val onSelected: (ThemePack) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val pack = items[index]
        // Keep the click action stable across recompositions for the same callback and pack
        val onSelect = remember(onSelected, pack) { PackSelectAction(onSelected, pack) }
        // Selection is decided by equality, so a pack equal to the selected one is highlighted
        // even when it is a different instance.
        ThemePackPreviewCard(
            pack,
            pack == selected,
            onSelect,
            Modifier.width(214.dp)
        )
    }
}
