package com.fenleren.callgate.service

import android.os.Build
import android.telecom.Call

/**
 * STATE_SIMULATED_RINGING exists only from API 30, hence the version check.
 */
fun isRingingCallState(state: Int): Boolean =
    state == Call.STATE_RINGING ||
        (Build.VERSION.SDK_INT >= 30 && state == Call.STATE_SIMULATED_RINGING)
