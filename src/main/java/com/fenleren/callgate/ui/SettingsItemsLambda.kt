package com.fenleren.callgate.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.fenleren.callgate.data.CallScreenBackgroundMedia

/**
 * Holds twenty-five values for settingsItems, passed by position. The String fields protectionState,
 * smsState and softReplyMessage share a type, as do the Boolean and callback runs, so a reordering
 * compiles but sends values to the wrong parameters.
 */
class SettingsItemsLambda(
    @JvmField val smsPermissionGranted: Boolean,
    @JvmField val onOpenContacts: Function0<*>,
    @JvmField val onOpenFirewall: Function0<*>,
    @JvmField val onOpenActivity: Function0<*>,
    @JvmField val appearance: AppearanceSettings,
    @JvmField val onThemePackSelected: Function1<*, *>,
    @JvmField val onMotionEnabledChanged: Function1<*, *>,
    @JvmField val onHighContrastChanged: Function1<*, *>,
    @JvmField val onChooseAppBackground: Function0<*>,
    @JvmField val onClearAppBackground: Function0<*>,
    @JvmField val callScreenBackgroundMedia: CallScreenBackgroundMedia?,
    @JvmField val onChooseCallScreenBackground: Function0<*>,
    @JvmField val onClearCallScreenBackground: Function0<*>,
    @JvmField val protectionState: String,
    @JvmField val smsState: String,
    @JvmField val hideBlockedFromSystemLog: Boolean,
    @JvmField val engineEnabled: Boolean,
    @JvmField val onEngineChanged: Function1<*, *>,
    @JvmField val onHideBlockedChanged: Function1<*, *>,
    @JvmField val softReplySmsEnabled: Boolean,
    @JvmField val softReplyMessage: String,
    @JvmField val onSoftReplyMessageSaved: Function2<*, *, *>,
    @JvmField val softReplyCooldownHours: Int,
    @JvmField val onSoftReplyCooldownChanged: Function1<*, *>,
    @JvmField val onSoftReplyEnabledChanged: Function1<*, *>
) : Function1<Any?, Any?> {

    /**
     * A non-LazyListScope argument throws here.
     */
    override fun invoke(scope: Any?): Any? {
        return settingsItems(smsPermissionGranted, onOpenContacts, onOpenFirewall, onOpenActivity, appearance, onThemePackSelected, onMotionEnabledChanged, onHighContrastChanged, onChooseAppBackground, onClearAppBackground, callScreenBackgroundMedia, onChooseCallScreenBackground, onClearCallScreenBackground, protectionState, smsState, hideBlockedFromSystemLog, engineEnabled, onEngineChanged, onHideBlockedChanged, softReplySmsEnabled, softReplyMessage, onSoftReplyMessageSaved, softReplyCooldownHours, onSoftReplyCooldownChanged, onSoftReplyEnabledChanged, scope as LazyListScope)
    }
}
