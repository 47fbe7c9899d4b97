package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer
import com.fenleren.callgate.data.CallScreenBackgroundMedia

/**
 * Forwards twenty-six captured values to appearanceContent in declaration order. The three
 * trailing Int fields and the Function0 and Function1 runs depend on position alone, because their
 * types cannot tell them apart.
 */
class CallGateRootKtExternalSyntheticLambda52(
    @JvmField val `f$0`: AppearanceSettings,
    @JvmField val `f$1`: Function1<*, *>,
    @JvmField val `f$2`: Function1<*, *>,
    @JvmField val `f$3`: Function1<*, *>,
    @JvmField val `f$4`: Function0<*>,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Function0<*>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Boolean,
    @JvmField val `f$10`: Boolean,
    @JvmField val `f$11`: Boolean,
    @JvmField val `f$12`: String,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Boolean,
    @JvmField val `f$15`: Function1<*, *>,
    @JvmField val `f$16`: Function1<*, *>,
    @JvmField val `f$17`: Function1<*, *>,
    @JvmField val `f$18`: Function2<*, *, *>,
    @JvmField val `f$19`: Function1<*, *>,
    @JvmField val `f$20`: CallScreenBackgroundMedia?,
    @JvmField val `f$21`: Function0<*>,
    @JvmField val `f$22`: Function0<*>,
    @JvmField val `f$23`: Int,
    @JvmField val `f$24`: Int,
    @JvmField val `f$25`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The Composer and Int casts throw on any other argument type, including a null second
     * argument.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        return appearanceContent(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, o as Composer, o1 as Int)
    }
}
