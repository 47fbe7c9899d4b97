/*
 * Reports whether a call is a network-identified emergency call or in emergency callback mode.
 */
package com.fenleren.callgate.service

import android.telecom.Call

internal fun Call.Details.isEmergencyOrCallbackCall(): Boolean {
    return hasProperty(Call.Details.PROPERTY_NETWORK_IDENTIFIED_EMERGENCY_CALL) ||
        hasProperty(Call.Details.PROPERTY_EMERGENCY_CALLBACK_MODE)
}
