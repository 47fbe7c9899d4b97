package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.fenleren.callgate.data.CallProfileEntity
import com.fenleren.callgate.domain.EffectiveProfile
import com.fenleren.callgate.domain.ProfileId

/**
 * Nine values go to profileItems in field order. The three Function1 fields are not distinguished
 * by type.
 */
class CallGateRootKtExternalSyntheticLambda30(
    @JvmField val `f$0`: List<*>,
    @JvmField val `f$1`: Boolean,
    @JvmField val `f$2`: Int,
    @JvmField val `f$3`: Function1<*, *>,
    @JvmField val `f$4`: CallProfileEntity,
    @JvmField val `f$5`: EffectiveProfile,
    @JvmField val `f$6`: ProfileId,
    @JvmField val `f$7`: Function1<*, *>,
    @JvmField val `f$8`: Function1<*, *>
) : Function1<Any?, Any?> {

    /**
     * Only a LazyListScope passes the cast.
     */
    override fun invoke(o: Any?): Any? {
        return profileItems(`f$0`, `f$1`, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, `f$8`, o as LazyListScope)
    }
}
