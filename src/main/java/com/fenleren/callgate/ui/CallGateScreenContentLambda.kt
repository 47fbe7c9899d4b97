/*
 * Holds every argument of one callGateScreenContent call and replays that call each time it is
 * invoked with a composer and an Int flag word. The forty-four values are fixed at construction;
 * invoke only adds the composer and the flag as the last two arguments, so every invocation passes
 * the same captured state. The class implements Function2 over Any?, so it can be stored and
 * called wherever an untyped two-argument function is expected. The six changed words are carried
 * as plain values and passed on unchanged beside the arguments they follow.
 */
package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer
import com.fenleren.callgate.data.CallScreenBackgroundMedia

/**
 * Captures forty-four values for callGateScreenContent, which receives them in declaration order.
 * Many neighbouring fields share a type, such as the seven Booleans, the Function0 runs and the
 * Function1 runs. A reordering therefore compiles but wires flags and callbacks to the wrong
 * parameters.
 */
class CallGateScreenContentLambda(
    @JvmField val viewModel: CallGateViewModel,
    @JvmField val appearance: AppearanceSettings,
    @JvmField val onThemePackSelected: Function1<*, *>,
    @JvmField val onMotionEnabledChanged: Function1<*, *>,
    @JvmField val onHighContrastChanged: Function1<*, *>,
    @JvmField val onChooseAppBackground: Function0<*>,
    @JvmField val onClearAppBackground: Function0<*>,
    @JvmField val contactPhotoRevision: Long,
    @JvmField val customPhotoUriLookup: Function1<*, *>,
    @JvmField val onChooseContactPhoto: Function1<*, *>,
    @JvmField val onRemoveContactPhoto: Function1<*, *>,
    @JvmField val startDestinationName: String,
    @JvmField val dialNumber: String,
    @JvmField val launchIntentRevision: Long,
    @JvmField val contactsGranted: Boolean,
    @JvmField val callLogGranted: Boolean,
    @JvmField val smsGranted: Boolean,
    @JvmField val notificationGranted: Boolean,
    @JvmField val callScreeningGranted: Boolean,
    @JvmField val defaultDialer: Boolean,
    @JvmField val callPhoneGranted: Boolean,
    @JvmField val onRequestContacts: Function0<*>,
    @JvmField val onRequestCallLog: Function0<*>,
    @JvmField val onRequestSms: Function0<*>,
    @JvmField val onRequestNotifications: Function0<*>,
    @JvmField val onRequestCallScreening: Function0<*>,
    @JvmField val onRequestDialerRole: Function0<*>,
    @JvmField val onOpenNotificationSettings: Function0<*>,
    @JvmField val onCall: Function1<*, *>,
    @JvmField val onSms: Function1<*, *>,
    @JvmField val onWhatsApp: Function1<*, *>,
    @JvmField val onWhatsAppVideo: Function1<*, *>,
    @JvmField val onNextChat: Function1<*, *>,
    @JvmField val onCopy: Function1<*, *>,
    @JvmField val callScreenBackground: CallScreenBackgroundMedia?,
    @JvmField val onChooseCallScreenBackground: Function0<*>,
    @JvmField val onClearCallScreenBackground: Function0<*>,
    @JvmField val onOpenDialer: Function1<*, *>,
    @JvmField val changed0: Int,
    @JvmField val changed1: Int,
    @JvmField val changed2: Int,
    @JvmField val changed3: Int,
    @JvmField val changed4: Int,
    @JvmField val changed5: Int
) : Function2<Any?, Any?, Any?> {

    // The caller must pass a Composer first and an Int second. Anything else fails the casts with
    // an exception before callGateScreenContent is reached.
    override fun invoke(composer: Any?, force: Any?): Any? {
        // The six changed words follow onOpenDialer, and the composer and force come last because
        // they are supplied per call rather than captured. Whatever callGateScreenContent returns
        // is handed back to the invoker unchanged.
        return callGateScreenContent(viewModel, appearance, onThemePackSelected, onMotionEnabledChanged, onHighContrastChanged, onChooseAppBackground, onClearAppBackground, contactPhotoRevision, customPhotoUriLookup, onChooseContactPhoto, onRemoveContactPhoto, startDestinationName, dialNumber, launchIntentRevision, contactsGranted, callLogGranted, smsGranted, notificationGranted, callScreeningGranted, defaultDialer, callPhoneGranted, onRequestContacts, onRequestCallLog, onRequestSms, onRequestNotifications, onRequestCallScreening, onRequestDialerRole, onOpenNotificationSettings, onCall, onSms, onWhatsApp, onWhatsAppVideo, onNextChat, onCopy, callScreenBackground, onChooseCallScreenBackground, onClearCallScreenBackground, onOpenDialer, changed0, changed1, changed2, changed3, changed4, changed5, composer as Composer, force as Int)
    }
}
