package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer
import com.fenleren.callgate.data.CallScreenBackgroundMedia

/**
 * Forwards twenty-six captured values to settingsContent in declaration order. The three
 * trailing Int fields and the Function0 and Function1 runs depend on position alone, because their
 * types cannot tell them apart.
 */
class SettingsContentLambda(
    @JvmField val appearance: AppearanceSettings,
    @JvmField val onThemePackSelected: Function1<*, *>,
    @JvmField val onMotionEnabledChanged: Function1<*, *>,
    @JvmField val onHighContrastChanged: Function1<*, *>,
    @JvmField val onChooseAppBackground: Function0<*>,
    @JvmField val onClearAppBackground: Function0<*>,
    @JvmField val onOpenContacts: Function0<*>,
    @JvmField val onOpenFirewall: Function0<*>,
    @JvmField val onOpenActivity: Function0<*>,
    @JvmField val engineEnabled: Boolean,
    @JvmField val hideBlockedFromSystemLog: Boolean,
    @JvmField val softReplySmsEnabled: Boolean,
    @JvmField val softReplyMessage: String,
    @JvmField val softReplyCooldownHours: Int,
    @JvmField val smsPermissionGranted: Boolean,
    @JvmField val onEngineChanged: Function1<*, *>,
    @JvmField val onHideBlockedChanged: Function1<*, *>,
    @JvmField val onSoftReplyEnabledChanged: Function1<*, *>,
    @JvmField val onSoftReplyMessageSaved: Function2<*, *, *>,
    @JvmField val onSoftReplyCooldownChanged: Function1<*, *>,
    @JvmField val callScreenBackgroundMedia: CallScreenBackgroundMedia?,
    @JvmField val onChooseCallScreenBackground: Function0<*>,
    @JvmField val onClearCallScreenBackground: Function0<*>,
    @JvmField val changed0: Int,
    @JvmField val changed1: Int,
    @JvmField val defaults: Int
) : Function2<Any?, Any?, Any?> {

    /**
     * The Composer and Int casts throw on any other argument type, including a null second
     * argument.
     */
    override fun invoke(composer: Any?, force: Any?): Any? {
        return settingsContent(appearance, onThemePackSelected, onMotionEnabledChanged, onHighContrastChanged, onChooseAppBackground, onClearAppBackground, onOpenContacts, onOpenFirewall, onOpenActivity, engineEnabled, hideBlockedFromSystemLog, softReplySmsEnabled, softReplyMessage, softReplyCooldownHours, smsPermissionGranted, onEngineChanged, onHideBlockedChanged, onSoftReplyEnabledChanged, onSoftReplyMessageSaved, onSoftReplyCooldownChanged, callScreenBackgroundMedia, onChooseCallScreenBackground, onClearCallScreenBackground, changed0, changed1, defaults, composer as Composer, force as Int)
    }
}
