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
class CallEventItemsLambda(
    @JvmField val latest: CallEventEntity?,
    @JvmField val events: List<*>,
    @JvmField val themePack: ThemePack,
    @JvmField val isProtected: Boolean,
    @JvmField val dialerReady: Boolean,
    @JvmField val notificationGranted: Boolean,
    @JvmField val engineEnabled: Boolean,
    @JvmField val onRequestCallScreening: Function0<*>,
    @JvmField val onRequestDialerRole: Function0<*>,
    @JvmField val onRequestNotifications: Function0<*>,
    @JvmField val effectiveProfile: EffectiveProfile,
    @JvmField val profile: CallProfileEntity,
    @JvmField val onOpenProfiles: Function0<*>,
    @JvmField val blockedToday: Int,
    @JvmField val scheduled: Boolean,
    @JvmField val activeRules: Int,
    @JvmField val allowedToday: Int,
    @JvmField val photoUris: Map<*, *>,
    @JvmField val onGrantAccess: Function2<*, *, *>,
    @JvmField val onBlockTemporarily: Function2<*, *, *>,
    @JvmField val onOpenActivity: Function0<*>
) : Function1<Any?, Any?> {

    /**
     * scope must be a LazyListScope or the cast throws.
     */
    override fun invoke(scope: Any?): Any? {
        return callEventItems(latest, events, themePack, isProtected, dialerReady, notificationGranted, engineEnabled, onRequestCallScreening, onRequestDialerRole, onRequestNotifications, effectiveProfile, profile, onOpenProfiles, blockedToday, scheduled, activeRules, allowedToday, photoUris, onGrantAccess, onBlockTemporarily, onOpenActivity, scope as LazyListScope)
    }
}
