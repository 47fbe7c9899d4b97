/*
 * Puts the auto-reply message editor into a lazy list item and passes the current soft-reply
 * message and its save callback straight through.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.AutoReplyEditorItem(
    softReplyMessage: String,
    onSoftReplyMessageSaved: (String, (String) -> Unit) -> Unit,
) {
    AutoReplyMessageEditor(softReplyMessage, onSoftReplyMessageSaved)
}
