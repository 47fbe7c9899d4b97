package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.fenleren.callgate.data.CallRuleEntity
import com.fenleren.callgate.data.DeviceContact

// Holds the captured values of a lazy list builder and forwards them with the list scope.
class ContactRuleListContent(
    val items: List<*>,
    val rule: CallRuleEntity?,
    val state: MutableState<*>,
    val contact: DeviceContact?,
    val lookup: Map<*, *>,
    val color: Long,
    val text: String?,
    val firstCallback: Function1<*, *>,
    val otherText: String?,
    val secondCallback: Function1<*, *>,
    val thirdCallback: Function1<*, *>,
    val fourthCallback: Function1<*, *>,
    val fifthCallback: Function1<*, *>,
    val otherState: MutableState<*>,
) : (LazyListScope) -> Any? {

    /**
     * The arguments are positional and several share a star-projected type, so reordering the
     * properties without reordering this call would still compile but pass values into the wrong
     * parameters.
     */
    override fun invoke(scope: LazyListScope): Any? {
        return contactRuleListContent(
            items, rule, state, contact, lookup, color, text, firstCallback, otherText,
            secondCallback, thirdCallback, fourthCallback, fifthCallback, otherState, scope
        )
    }
}
