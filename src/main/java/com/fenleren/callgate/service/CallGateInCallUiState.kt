/*
 * Immutable snapshot of the foreground call, the call count and the audio settings, published by
 * the session. Defaults describe no call: disconnected state, earpiece route not yet confirmed,
 * and earpiece plus speaker as supported routes.
 */
package com.fenleren.callgate.service

import android.telecom.Call
import android.telecom.CallAudioState

data class CallGateInCallUiState(
    val hasCall: Boolean = false,
    val displayName: String = "",
    val number: String = "",
    val state: Int = Call.STATE_DISCONNECTED,
    val isMuted: Boolean = false,
    val audioRoute: Int = CallAudioState.ROUTE_EARPIECE,
    val audioRouteKnown: Boolean = false,
    val supportedAudioRouteMask: Int =
        CallAudioState.ROUTE_EARPIECE or CallAudioState.ROUTE_SPEAKER,
    val hasProximityEligibleCall: Boolean = false,
    val canHold: Boolean = false,
    val startedAt: Long? = null,
    val showKeypad: Boolean = false,
    val callCount: Int = 0,
    val canSwitchCalls: Boolean = false
)
