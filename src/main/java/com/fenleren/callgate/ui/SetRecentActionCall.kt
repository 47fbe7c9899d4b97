/*
 * Click callback that stores its recent-call entry in the shared action state, replacing any entry
 * held there before.
 */
package com.fenleren.callgate.ui

import androidx.compose.runtime.MutableState
import com.fenleren.callgate.data.DeviceCallLogEntry

internal class SetRecentActionCall(private val call: DeviceCallLogEntry, private val actionCall: MutableState<DeviceCallLogEntry?>) : Function0<Unit> {
    override fun invoke() {
        actionCall.value = call
    }
}
