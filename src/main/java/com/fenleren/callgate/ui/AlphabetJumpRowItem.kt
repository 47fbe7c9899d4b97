/*
 * Renders the letter jump row as a list item, showing the current letter filter and writing each
 * tapped letter back into that shared state.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AlphabetJumpRowItem(
    private val availableLetters: List<String>,
    private val letterFilter: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AlphabetJumpRow(
            availableLetters = availableLetters,
            selectedLetter = letterFilter.value,
            onLetterSelected = { letterFilter.value = it }
        )
    }
}
