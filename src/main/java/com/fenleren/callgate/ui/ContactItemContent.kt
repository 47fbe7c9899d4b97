/*
 * Draws one device contact row per list index, choosing its photo and recording the tapped contact
 * as the selected one in shared state.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenleren.callgate.data.DeviceContact

internal class ContactItemContent(
    private val items: List<DeviceContact>,
    private val customPhotoUriForLookupKey: (String) -> String?,
    private val contactPhotoRevision: Long,
    private val selected: MutableState<DeviceContact?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val contact = items[index]
        DeviceContactRow(
            contact = contact,
            photoUri = customPhotoUriForLookupKey(contact.lookupKey) ?: contact.photoUri,
            photoRevision = contactPhotoRevision,
            onClick = remember(contact) { { selected.value = contact } }
        )
    }
}
