@file:JvmName("CallProximityControllerKt")

package com.fenleren.callgate.service

import android.telecom.Call

/**
 * Only active, dialing or connecting calls count; ringing, held and other states give false.
 */
fun isProximityEligibleCallState(state: Int): Boolean = when (state) {
    Call.STATE_ACTIVE,
    Call.STATE_DIALING,
    Call.STATE_CONNECTING,
    -> true
    else -> false
}
