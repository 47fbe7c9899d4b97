package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer
import com.fenleren.callgate.domain.EffectiveProfile

/**
 * Passes its values by position to wideHomeContent. The four List fields and the four
 * Booleans cannot be told apart by type, so only their order keeps each one matched to its
 * parameter.
 */
class WideHomeContentLambda(
    @JvmField val themePack: ThemePack,
    @JvmField val events: List<*>,
    @JvmField val rules: List<*>,
    @JvmField val profiles: List<*>,
    @JvmField val recentCalls: List<*>,
    @JvmField val isProtected: Boolean,
    @JvmField val dialerReady: Boolean,
    @JvmField val notificationGranted: Boolean,
    @JvmField val engineEnabled: Boolean,
    @JvmField val effectiveProfile: EffectiveProfile,
    @JvmField val onRequestCallScreening: Function0<*>,
    @JvmField val onRequestDialerRole: Function0<*>,
    @JvmField val onRequestNotifications: Function0<*>,
    @JvmField val onOpenProfiles: Function0<*>,
    @JvmField val onOpenActivity: Function0<*>,
    @JvmField val onGrantAccess: Function2<*, *, *>,
    @JvmField val onBlockTemporarily: Function2<*, *, *>,
    @JvmField val changed: Int,
    @JvmField val defaults: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * Expects a Composer and an Int, and any other argument throws on the cast.
     */
    override fun invoke(composer: Any?, force: Any?): Any? {
        return wideHomeContent(themePack, events, rules, profiles, recentCalls, isProtected, dialerReady, notificationGranted, engineEnabled, effectiveProfile, onRequestCallScreening, onRequestDialerRole, onRequestNotifications, onOpenProfiles, onOpenActivity, onGrantAccess, onBlockTemporarily, changed, defaults, composer as Composer, force as Int)
    }
}
