/*
 * Renders the contact filter row as a list item, giving it the contacts and rules by number, and
 * updates two shared states whenever a filter is chosen.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenleren.callgate.data.CallRuleEntity
import com.fenleren.callgate.data.DeviceContact

internal class ContactFilterRowItem(
    private val contacts: List<DeviceContact>,
    private val rulesByNumber: Map<String, CallRuleEntity>,
    private val selectedFilter: MutableState<ContactFilter>,
    private val letterFilter: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ContactFilterRow(
            selectedFilter = selectedFilter.value,
            contacts = contacts,
            rulesByNumber = rulesByNumber,
            onFilterSelected = {
                selectedFilter.value = it
                letterFilter.value = null
            }
        )
    }
}
