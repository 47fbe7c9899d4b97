package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Passes fourteen values to themedEntryItems in field order. The four Booleans and the three
 * Function0 fields that follow them rely on position to reach the right parameters.
 */
class CallGateRootKtExternalSyntheticLambda80(
    @JvmField val `f$0`: ThemePack,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: Boolean,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Function0<*>,
    @JvmField val `f$8`: Int,
    @JvmField val `f$9`: Int,
    @JvmField val `f$10`: List<*>,
    @JvmField val `f$11`: Map<*, *>,
    @JvmField val `f$12`: Long,
    @JvmField val `f$13`: Function0<*>
) : Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        return themedEntryItems(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, o as LazyListScope)
    }
}
