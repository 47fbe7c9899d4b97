package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import java.util.SortedMap

// Holds the captured values of a lazy list builder and forwards them with the list scope.
class ContactsListContent(
    val items: List<*>,
    val otherItems: List<*>,
    val sortedGroups: SortedMap<*, *>,
    val firstCount: Int,
    val secondCount: Int,
    val thirdCount: Int,
    val action: Function0<*>,
    val moreItems: List<*>,
    val lookup: Map<*, *>,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val callback: Function1<*, *>,
    val color: Long,
    val fourthState: MutableState<*>,
) : (LazyListScope) -> Any? {

    /**
     * Forwards the captured values, then the list scope last; the three counts share Int and four
     * states share MutableState<*>, so a swapped argument still compiles.
     */
    override fun invoke(scope: LazyListScope): Any? {
        return contactsListContent(
            items, otherItems, sortedGroups, firstCount, secondCount, thirdCount, action,
            moreItems, lookup, firstState, secondState, thirdState, callback, color, fourthState, scope
        )
    }
}
