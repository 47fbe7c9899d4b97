/*
 * Holds the home screen's protection flags and three permission-request callbacks, and draws them
 * as one lazy list item by handing each value unchanged to MobileProtectionHero.
 */
package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MobileHomeHeroItem(
    private val themePack: ThemePack,
    private val isProtected: Boolean,
    private val dialerReady: Boolean,
    private val notificationPermissionGranted: Boolean,
    private val engineEnabled: Boolean,
    private val onRequestCallScreening: () -> Unit,
    private val onRequestDialerRole: () -> Unit,
    private val onRequestNotificationPermission: () -> Unit,
) {
    /**
     * As a LazyItemScope extension, Content can only be called inside a lazy list item block, and
     * the flags are passed on as given with no checks here.
     */
    @Composable
    fun LazyItemScope.Content() {
        MobileProtectionHero(
            themePack = themePack,
            isProtected = isProtected,
            dialerReady = dialerReady,
            notificationPermissionGranted = notificationPermissionGranted,
            engineEnabled = engineEnabled,
            onRequestCallScreening = onRequestCallScreening,
            onRequestDialerRole = onRequestDialerRole,
            onRequestNotificationPermission = onRequestNotificationPermission,
        )
    }
}
