/*
 * Draws a recent-call card from only the first entry of recentCalls, looking up its photo URI in
 * the map by the entry's normalized number.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenleren.callgate.data.DeviceCallLogEntry

internal class MobileHomeRecentCallItem(
    private val recentCalls: List<DeviceCallLogEntry>,
    private val contactPhotoUrisByNumber: Map<String, String>,
    private val contactPhotoRevision: Long,
    private val onOpenRecents: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // An empty list gives null for both call and photo, and a null or unmapped number gives a
        // null photo only.
        MobileRecentCallCard(
            call = recentCalls.firstOrNull(),
            contactPhotoUri = recentCalls.firstOrNull()?.normalizedNumber?.let(contactPhotoUrisByNumber::get),
            contactPhotoRevision = contactPhotoRevision,
            onOpenRecents = onOpenRecents,
        )
    }
}
