/*
 * Bundles the fourteen values a contact rule list needs. When called with a LazyListScope, it
 * passes them in fixed order, together with that scope, to contactRuleListContent and returns that
 * function's result. The callbacks are all typed Function1<*, *> and the states MutableState<*>,
 * so only their position in the call keeps onSms, onWhatsApp, onNextChat and onCopy, or
 * numberState and ruleDialogVisible, from being mixed up.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.fenleren.callgate.data.CallRuleEntity
import com.fenleren.callgate.data.DeviceContact

// Holds the captured values of a lazy list builder and forwards them with the list scope.
class ContactRuleListContent(
    val suggestions: List<*>,
    val rule: CallRuleEntity?,
    val numberState: MutableState<*>,
    val match: DeviceContact?,
    val photoUris: Map<*, *>,
    val contactPhotoRevision: Long,
    val dialString: String?,
    val onDial: Function1<*, *>,
    val normalizedNumber: String?,
    val onSms: Function1<*, *>,
    val onWhatsApp: Function1<*, *>,
    val onNextChat: Function1<*, *>,
    val onCopy: Function1<*, *>,
    val ruleDialogVisible: MutableState<*>,
) : (LazyListScope) -> Any? {

    override fun invoke(scope: LazyListScope): Any? {
        return contactRuleListContent(
            suggestions, rule, numberState, match, photoUris, contactPhotoRevision, dialString, onDial, normalizedNumber,
            onSms, onWhatsApp, onNextChat, onCopy, ruleDialogVisible, scope
        )
    }
}
