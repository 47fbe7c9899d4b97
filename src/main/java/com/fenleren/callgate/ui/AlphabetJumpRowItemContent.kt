/*
 * Draws one letter tab of the alphabet row for each lazy item. It reads the letter at index from
 * items, marks the tab selected when that letter equals selected, and passes FlatContactsTab a
 * click handler that reports the letter through onLetterSelected. The handler is an
 * AlphabetJumpRowLetterClick kept in the composer's remembered slot and rebuilt only when the
 * callback or the letter changes.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Renders one letter of the alphabet row as a selectable tab.
class AlphabetJumpRowItemContent(
    val items: List<*>,
    val selected: String?,
    val onLetterSelected: (String?) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Compose change flags: merge the caller's flags with the state of scope and index
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when dirty has bits 2, 16 and 128 set, bit 1 clear, and the
        // composer is skipping. With changed = 0 and neither scope nor index changed, dirty is 18,
        // which masks to 18 rather than 146, so the tab is drawn.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Items must be Strings; any other item fails this cast.
            val letter = items[index] as String
            composer.startReplaceGroup(1559687127)
            val isSelected = selected == letter
            composer.startReplaceGroup(188863956)
            val invalid = composer.changed(onLetterSelected) or composer.changed(letter)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = AlphabetJumpRowLetterClick(onLetterSelected, letter)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as () -> Unit
            composer.endReplaceGroup()
            FlatContactsTab(letter, isSelected, onClick, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
