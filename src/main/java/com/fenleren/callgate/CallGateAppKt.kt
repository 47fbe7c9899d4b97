package com.fenleren.callgate

import android.content.Context
import com.fenleren.callgate.data.CallGateRepository

/** Returns the application-scoped repository held by [CallGateApp]. */
fun Context.callGateRepository(): CallGateRepository =
    (applicationContext as CallGateApp).repository
