package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

/**
 * Forwards to stateListItems by position. The five adjacent Int fields can be transposed without
 * any type error.
 */
class CallGateRootKtExternalSyntheticLambda71(
    @JvmField val `f$0`: List<*>,
    @JvmField val `f$1`: Int,
    @JvmField val `f$2`: Int,
    @JvmField val `f$3`: Int,
    @JvmField val `f$4`: Int,
    @JvmField val `f$5`: Int,
    @JvmField val `f$6`: List<*>,
    @JvmField val `f$7`: MutableState<*>,
    @JvmField val `f$8`: Function1<*, *>
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        return stateListItems(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, o as LazyListScope)
    }
}
