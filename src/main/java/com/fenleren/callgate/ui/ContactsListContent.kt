/*
 * Bundles fifteen values for a contacts list. When called with a LazyListScope, it forwards them
 * plus the scope to contactsListContent and returns its result. The four MutableState fields are
 * passed by reference, so the builder works on the same state objects the caller holds. The three
 * Int counts share a type, and so do the MutableState fields, so their order in the call is not
 * type-checked.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import java.util.SortedMap

// Holds the captured values of a lazy list builder and forwards them with the list scope.
class ContactsListContent(
    val contacts: List<*>,
    val shown: List<*>,
    val groups: SortedMap<*, *>,
    val shownCount: Int,
    val totalCount: Int,
    val favoriteCount: Int,
    val onClearSearch: Function0<*>,
    val letters: List<*>,
    val rulesByNumber: Map<*, *>,
    val selectedFilter: MutableState<*>,
    val letterFilter: MutableState<*>,
    val query: MutableState<*>,
    val customPhotoUriLookup: Function1<*, *>,
    val contactPhotoRevision: Long,
    val selected: MutableState<*>,
) : (LazyListScope) -> Any? {

    override fun invoke(scope: LazyListScope): Any? {
        return contactsListContent(
            contacts, shown, groups, shownCount, totalCount, favoriteCount, onClearSearch,
            letters, rulesByNumber, selectedFilter, letterFilter, query, customPhotoUriLookup, contactPhotoRevision, selected, scope
        )
    }
}
