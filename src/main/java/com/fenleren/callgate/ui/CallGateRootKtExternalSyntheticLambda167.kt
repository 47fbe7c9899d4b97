package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer
import com.fenleren.callgate.data.CallScreenBackgroundMedia

/**
 * Captures forty-four values for callGateScreenContent, which receives them in declaration order.
 * Many neighbouring fields share a type, such as the seven Booleans, the Function0 runs and the
 * Function1 runs. A reordering therefore compiles but wires flags and callbacks to the wrong
 * parameters.
 */
class CallGateRootKtExternalSyntheticLambda167(
    @JvmField val `f$0`: CallGateViewModel,
    @JvmField val `f$1`: AppearanceSettings,
    @JvmField val `f$2`: Function1<*, *>,
    @JvmField val `f$3`: Function1<*, *>,
    @JvmField val `f$4`: Function1<*, *>,
    @JvmField val `f$5`: Function0<*>,
    @JvmField val `f$6`: Function0<*>,
    @JvmField val `f$7`: Long,
    @JvmField val `f$8`: Function1<*, *>,
    @JvmField val `f$9`: Function1<*, *>,
    @JvmField val `f$10`: Function1<*, *>,
    @JvmField val `f$11`: String,
    @JvmField val `f$12`: String,
    @JvmField val `f$13`: Long,
    @JvmField val `f$14`: Boolean,
    @JvmField val `f$15`: Boolean,
    @JvmField val `f$16`: Boolean,
    @JvmField val `f$17`: Boolean,
    @JvmField val `f$18`: Boolean,
    @JvmField val `f$19`: Boolean,
    @JvmField val `f$20`: Boolean,
    @JvmField val `f$21`: Function0<*>,
    @JvmField val `f$22`: Function0<*>,
    @JvmField val `f$23`: Function0<*>,
    @JvmField val `f$24`: Function0<*>,
    @JvmField val `f$25`: Function0<*>,
    @JvmField val `f$26`: Function0<*>,
    @JvmField val `f$27`: Function0<*>,
    @JvmField val `f$28`: Function1<*, *>,
    @JvmField val `f$29`: Function1<*, *>,
    @JvmField val `f$30`: Function1<*, *>,
    @JvmField val `f$31`: Function1<*, *>,
    @JvmField val `f$32`: Function1<*, *>,
    @JvmField val `f$33`: Function1<*, *>,
    @JvmField val `f$34`: CallScreenBackgroundMedia?,
    @JvmField val `f$35`: Function0<*>,
    @JvmField val `f$36`: Function0<*>,
    @JvmField val `f$37`: Function1<*, *>,
    @JvmField val `f$38`: Int,
    @JvmField val `f$39`: Int,
    @JvmField val `f$40`: Int,
    @JvmField val `f$41`: Int,
    @JvmField val `f$42`: Int,
    @JvmField val `f$43`: Int
) : Function2<Any?, Any?, Any?> {

    // The caller must pass a Composer first and an Int second. Anything else fails the casts with
    // an exception before callGateScreenContent is reached.
    override fun invoke(o: Any?, o1: Any?): Any? {
        return callGateScreenContent(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, `f$21`, `f$22`, `f$23`, `f$24`, `f$25`, `f$26`, `f$27`, `f$28`, `f$29`, `f$30`, `f$31`, `f$32`, `f$33`, `f$34`, `f$35`, `f$36`, `f$37`, `f$38`, `f$39`, `f$40`, `f$41`, `f$42`, `f$43`, o as Composer, o1 as Int)
    }
}
