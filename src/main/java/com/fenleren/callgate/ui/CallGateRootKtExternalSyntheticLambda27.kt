package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer
import com.fenleren.callgate.domain.EffectiveProfile

/**
 * Passes its values by position to themedProfileContent. The four List fields and the four
 * Booleans cannot be told apart by type, so only their order keeps each one matched to its
 * parameter.
 */
class CallGateRootKtExternalSyntheticLambda27(
    @JvmField val `f$0`: ThemePack,
    @JvmField val `f$1`: List<*>,
    @JvmField val `f$2`: List<*>,
    @JvmField val `f$3`: List<*>,
    @JvmField val `f$4`: List<*>,
    @JvmField val `f$5`: Boolean,
    @JvmField val `f$6`: Boolean,
    @JvmField val `f$7`: Boolean,
    @JvmField val `f$8`: Boolean,
    @JvmField val `f$9`: EffectiveProfile,
    @JvmField val `f$10`: Function0<*>,
    @JvmField val `f$11`: Function0<*>,
    @JvmField val `f$12`: Function0<*>,
    @JvmField val `f$13`: Function0<*>,
    @JvmField val `f$14`: Function0<*>,
    @JvmField val `f$15`: Function2<*, *, *>,
    @JvmField val `f$16`: Function2<*, *, *>,
    @JvmField val `f$17`: Int,
    @JvmField val `f$18`: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Expects a Composer and an Int, and any other argument throws on the cast.
     */
    override fun invoke(o: Any?, o1: Any?): Any? {
        return themedProfileContent(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, `f$9`, `f$10`, `f$11`, `f$12`, `f$13`, `f$14`, `f$15`, `f$16`, `f$17`, `f$18`, o as Composer, o1 as Int)
    }
}
