package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope

/**
 * Passes fourteen values to homeItems in field order. The four Booleans and the three
 * Function0 fields that follow them rely on position to reach the right parameters.
 */
class HomeItemsLambda(
    @JvmField val themePack: ThemePack,
    @JvmField val isProtected: Boolean,
    @JvmField val dialerReady: Boolean,
    @JvmField val notificationGranted: Boolean,
    @JvmField val engineEnabled: Boolean,
    @JvmField val onRequestCallScreening: Function0<*>,
    @JvmField val onRequestDialerRole: Function0<*>,
    @JvmField val onRequestNotifications: Function0<*>,
    @JvmField val blockedToday: Int,
    @JvmField val activeRules: Int,
    @JvmField val recentCalls: List<*>,
    @JvmField val photoUris: Map<*, *>,
    @JvmField val photoRevision: Long,
    @JvmField val onOpenRecents: Function0<*>
) : Function1<Any?, Any?> {

    override fun invoke(scope: Any?): Any? {
        return homeItems(themePack, isProtected, dialerReady, notificationGranted, engineEnabled, onRequestCallScreening, onRequestDialerRole, onRequestNotifications, blockedToday, activeRules, recentCalls, photoUris, photoRevision, onOpenRecents, scope as LazyListScope)
    }
}
