/*
 * Renders one recent-call row of a lazy list by index. It takes the entry, looks up its contact
 * photo by normalized number, and flags it as the latest when its id matches. It also passes the
 * row two click callbacks that write the entry into shared action or management state.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenleren.callgate.data.DeviceCallLogEntry

class RecentCallItem(
    private val items: List<DeviceCallLogEntry>,
    private val contactPhotoUrisByNumber: Map<String, String>,
    private val contactPhotoRevision: Long,
    private val latest: DeviceCallLogEntry?,
    private val actionCall: MutableState<DeviceCallLogEntry?>,
    private val managementCall: MutableState<DeviceCallLogEntry?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val call = items[index]
        // A null normalized number skips the photo lookup and passes null, and a null latest makes
        // the flag false. Both callbacks are remembered per entry, so recomposition reuses them
        // while the entry is unchanged.
        DeviceCallLogRow(
            call,
            call.normalizedNumber?.let { contactPhotoUrisByNumber[it] },
            contactPhotoRevision,
            call.id == latest?.id,
            remember(call) { SetRecentActionCall(call, actionCall) },
            remember(call) { SetRecentManagementCall(call, managementCall) }
        )
    }
}
