/*
 * Click handler bound to one letter; invoking it passes that letter to onLetterSelected.
 */
package com.fenleren.callgate.ui

internal class AlphabetJumpRowLetterClick(
    val onLetterSelected: (String) -> Unit,
    val letter: String,
) : () -> Unit {

    override fun invoke() {
        selectLetter()
    }

    fun selectLetter() {
        onLetterSelected(letter)
    }
}
