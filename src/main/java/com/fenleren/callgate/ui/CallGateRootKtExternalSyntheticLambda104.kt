package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer

/**
 * Captured values are passed to entriesContent strictly by position, so reordering same-typed
 * fields, such as the run of Function1 fields, still compiles but sends callbacks to the wrong
 * parameters.
 */
class CallGateRootKtExternalSyntheticLambda104(
    @JvmField val `f$0`: List<*>,
    @JvmField val `f$1`: Map<*, *>,
    @JvmField val `f$2`: Long,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Function0<*>,
    @JvmField val `f$8`: Function1<*, *>,
    @JvmField val `f$9`: Function1<*, *>,
    @JvmField val `f$10`: Function1<*, *>,
    @JvmField val `f$11`: Function1<*, *>,
    @JvmField val `f$12`: Function1<*, *>,
    @JvmField val `f$13`: Function1<*, *>,
    @JvmField val `f$14`: Function1<*, *>,
    @JvmField val `f$15`: Int,
    @JvmField val `f$16`: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(o: Any?, o1: Any?): Any? {
        // A non-Composer first argument or a non-Int second argument throws here.
        return entriesContent(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, o as Composer, o1 as Int)
    }
}
