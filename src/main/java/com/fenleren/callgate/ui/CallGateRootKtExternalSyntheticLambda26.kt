package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.fenleren.callgate.data.CallEventEntity
import com.fenleren.callgate.data.CallProfileEntity
import com.fenleren.callgate.domain.EffectiveProfile

/**
 * Forwards twenty-one captured values to callEventItems by position. The Boolean, Function0, Int
 * and Function2 fields sit in runs of the same type, so their order must match the callee's
 * parameters exactly.
 */
class CallGateRootKtExternalSyntheticLambda26(
    @JvmField val `f$0`: CallEventEntity?,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: ThemePack,
    @JvmField val `f$3`: Boolean,
    @JvmField val `f$4`: Boolean,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Function0<*>,
    @JvmField val `f$8`: Function0<*>,
    @JvmField val `f$9`: Function0<*>,
    @JvmField val `f$10`: EffectiveProfile,
    @JvmField val `f$11`: CallProfileEntity,
    @JvmField val `f$12`: Function0<*>,
    @JvmField val `f$13`: Int,
    @JvmField val `f$14`: Boolean,
    @JvmField val `f$15`: Int,
    @JvmField val `f$16`: Int,
    @JvmField val `f$17`: Map<*, *>,
    @JvmField val `f$18`: Function2<*, *, *>,
    @JvmField val `f$19`: Function2<*, *, *>,
    @JvmField val `f$20`: Function0<*>
) : Function1<Any?, Any?> {

    /**
     * o must be a LazyListScope or the cast throws.
     */
    override fun invoke(o: Any?): Any? {
        return callEventItems(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, `f$19`, `f$20`, o as LazyListScope)
    }
}
