package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.fenleren.callgate.data.CallScreenBackgroundMedia

/**
 * Holds twenty-five values for appearanceItems, passed by position. The String fields f$13, f$14
 * and f$20 share a type, as do the Boolean and callback runs, so a reordering compiles but sends
 * values to the wrong parameters.
 */
class CallGateRootKtExternalSyntheticLambda51(
    @JvmField val `f$0`: Boolean,
    @JvmField val `f$1`: Function0<*>,
    @JvmField val `f$2`: Function0<*>,
    @JvmField val `f$3`: Function0<*>,
    @JvmField val `f$4`: AppearanceSettings,
    @JvmField val `f$5`: Function1<*, *>,
    @JvmField val `f$6`: Function1<*, *>,
    @JvmField val `f$7`: Function1<*, *>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: CallScreenBackgroundMedia?,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: Function0<*>,
    @JvmField val `f$13`: String,
    @JvmField val `f$14`: String,
    @JvmField val `f$15`: Boolean,
    @JvmField val `f$16`: Boolean,
    @JvmField val `f$17`: Function1<*, *>,
    @JvmField val `f$18`: Function1<*, *>,
    @JvmField val `f$19`: Boolean,
    @JvmField val `f$20`: String,
    @JvmField val `f$21`: Function2<*, *, *>,
    @JvmField val `f$22`: Int,
    @JvmField val `f$23`: Function1<*, *>,
    @JvmField val `f$24`: Function1<*, *>
) : Function1<Any?, Any?> {

    /**
     * A non-LazyListScope argument throws here.
     */
    override fun invoke(o: Any?): Any? {
        return appearanceItems(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, o as LazyListScope)
    }
}
