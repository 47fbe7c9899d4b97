/*
 * Click callback that puts its recent-call entry into the shared management state, overwriting
 * whatever entry it held.
 */
package com.fenleren.callgate.ui

import androidx.compose.runtime.MutableState
import com.fenleren.callgate.data.DeviceCallLogEntry

internal class SetRecentManagementCall(private val call: DeviceCallLogEntry, private val managementCall: MutableState<DeviceCallLogEntry?>) : Function0<Unit> {
    override fun invoke() {
        managementCall.value = call
    }
}
