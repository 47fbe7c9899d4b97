/*
 * Copies the contact's raw number into the shared number state when invoked, replacing its current
 * text.
 */
package com.fenleren.callgate.ui

import androidx.compose.runtime.MutableState
import com.fenleren.callgate.data.DeviceContact

internal class SetNumberFromContact(
    private val contact: DeviceContact,
    private val numberState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        numberState.value = contact.rawNumber
    }
}
