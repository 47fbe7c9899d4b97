package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.fenleren.callgate.data.DeviceCallLogEntry

/**
 * Values are forwarded to deviceCallLogItems by position. The four MutableState fields share one
 * declared type, so swapping them compiles without error.
 */
class CallGateRootKtExternalSyntheticLambda107(
    @JvmField val `f$0`: List<*>,
    @JvmField val `f$1`: Int,
    @JvmField val `f$2`: Int,
    @JvmField val `f$3`: Int,
    @JvmField val `f$4`: List<*>,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: MutableState<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: Map<*, *>,
    @JvmField val `f$9`: Long,
    @JvmField val `f$10`: DeviceCallLogEntry?,
    @JvmField val `f$11`: MutableState<*>,
    @JvmField val `f$12`: MutableState<*>
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        // Throws unless it is called with a LazyListScope.
        return deviceCallLogItems(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, o as LazyListScope)
    }
}
