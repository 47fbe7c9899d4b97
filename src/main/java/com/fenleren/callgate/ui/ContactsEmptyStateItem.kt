/*
 * Picks the message for an empty contact list from the contact list and the shared query and
 * filter state.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenleren.callgate.data.DeviceContact

internal class ContactsEmptyStateItem(
    private val contacts: List<DeviceContact>,
    private val query: MutableState<String>,
    private val selectedFilter: MutableState<ContactFilter>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ContactsEmptyState(
            text = when {
                contacts.isEmpty() -> "No phone contacts found"
                query.value.isNotBlank() -> "No matching contact"
                selectedFilter.value == ContactFilter.FAVORITES -> "No favorite contacts"
                selectedFilter.value == ContactFilter.PROTECTED -> "No protected contacts"
                selectedFilter.value == ContactFilter.BLOCKED -> "No blocked contacts"
                else -> "No contacts in this view"
            }
        )
    }
}
