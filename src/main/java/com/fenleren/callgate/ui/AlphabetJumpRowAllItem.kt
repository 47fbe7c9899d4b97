/*
 * Draws the leading "All" tab of the alphabet row as a lazy item body. The tab shows as selected
 * when selected is null, and its click calls onLetterSelected with null. That click lambda lives
 * in the composer's remembered slot, so the same instance is handed to FlatContactsTab until
 * onLetterSelected changes.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// The "All" entry of the alphabet row; selecting it clears the letter filter.
internal class AlphabetJumpRowAllItem(
    val selected: String?,
    val onLetterSelected: (String?) -> Unit,
) : (LazyItemScope, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        // The body is skipped only when bit 16 of changed is set, bit 1 is clear and the composer
        // is skipping: changed = 16 can skip, while 17 or 0 always redraws the tab.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1890427901, changed, -1,
                    "com.fenleren.callgate.ui.AlphabetJumpRow.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ContactsAndDialer.kt:462)"
                )
            }
            val isAllSelected = selected == null
            composer.startReplaceGroup(188855058)
            val invalid = composer.changed(onLetterSelected)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = {
                    onLetterSelected(null)
                }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            FlatContactsTab("All", isAllSelected, onClick, composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
