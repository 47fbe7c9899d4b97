/*
 * Stores the call log screen's lists, counts, states, photo map and latest entry, so that a
 * LazyListScope builder can later forward all of them to deviceCallLogItems.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.fenleren.callgate.data.DeviceCallLogEntry

class DeviceCallLogItemsLambda(
    @JvmField val recentCalls: List<*>,
    @JvmField val incomingCount: Int,
    @JvmField val outgoingCount: Int,
    @JvmField val missedCount: Int,
    @JvmField val visibleCalls: List<*>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val query: MutableState<*>,
    @JvmField val filter: MutableState<*>,
    @JvmField val photoUris: Map<*, *>,
    @JvmField val photoRevision: Long,
    @JvmField val latest: DeviceCallLogEntry?,
    @JvmField val actionCall: MutableState<*>,
    @JvmField val managementCall: MutableState<*>
) : Function1<Any?, Any?> {

    override fun invoke(scope: Any?): Any? {
        // The scope arrives untyped and is cast to LazyListScope, so any other argument throws
        // ClassCastException before deviceCallLogItems runs.
        return deviceCallLogItems(recentCalls, incomingCount, outgoingCount, missedCount, visibleCalls, onRefresh, query, filter, photoUris, photoRevision, latest, actionCall, managementCall, scope as LazyListScope)
    }
}
