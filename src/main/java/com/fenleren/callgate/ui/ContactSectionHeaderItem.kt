/*
 * Shows a section header for one letter, and letter must be non-null when invoked or the !!
 * throws.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ContactSectionHeaderItem(
    private val letter: String?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ContactSectionHeader(letter = letter!!)
    }
}
