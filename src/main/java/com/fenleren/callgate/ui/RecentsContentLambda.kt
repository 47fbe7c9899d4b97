package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer

/**
 * Captured values are passed to recentsContent strictly by position, so reordering same-typed
 * fields, such as the run of Function1 fields, still compiles but sends callbacks to the wrong
 * parameters.
 */
class RecentsContentLambda(
    @JvmField val recentCalls: List<*>,
    @JvmField val photoUris: Map<*, *>,
    @JvmField val photoRevision: Long,
    @JvmField val loading: Boolean,
    @JvmField val callLogGranted: Boolean,
    @JvmField val onRequestPermission: Function0<*>,
    @JvmField val onRefresh: Function0<*>,
    @JvmField val onClearAll: Function0<*>,
    @JvmField val onCall: Function1<*, *>,
    @JvmField val onSms: Function1<*, *>,
    @JvmField val onWhatsApp: Function1<*, *>,
    @JvmField val onWhatsAppVideo: Function1<*, *>,
    @JvmField val onNextChat: Function1<*, *>,
    @JvmField val onCopy: Function1<*, *>,
    @JvmField val onOpenDialer: Function1<*, *>,
    @JvmField val changed: Int,
    @JvmField val defaults: Int
) : Function2<Any?, Any?, Any?> {

    override fun invoke(composer: Any?, force: Any?): Any? {
        // A non-Composer first argument or a non-Int second argument throws here.
        return recentsContent(recentCalls, photoUris, photoRevision, loading, callLogGranted, onRequestPermission, onRefresh, onClearAll, onCall, onSms, onWhatsApp, onWhatsAppVideo, onNextChat, onCopy, onOpenDialer, changed, defaults, composer as Composer, force as Int)
    }
}
