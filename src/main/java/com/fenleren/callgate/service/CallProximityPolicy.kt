/*
 * Maps the UI state to one of three actions: an unknown or non-earpiece route releases at once,
 * and an earpiece route acquires with an eligible call, else releases once nothing is near.
 */
package com.fenleren.callgate.service

import android.telecom.CallAudioState

/**
 * 통화 오디오가 실제로 귀 근처(이어피스)에서 나오는 경우만 화면 WakeLock을 유지합니다.
 */
object CallProximityPolicy {
    fun action(state: CallGateInCallUiState): CallProximityAction {
        if (!state.audioRouteKnown || state.audioRoute != CallAudioState.ROUTE_EARPIECE) {
            return CallProximityAction.RELEASE_IMMEDIATELY
        }
        return if (state.hasCall && state.hasProximityEligibleCall) {
            CallProximityAction.ACQUIRE
        } else {
            CallProximityAction.RELEASE_WHEN_FAR
        }
    }
}
