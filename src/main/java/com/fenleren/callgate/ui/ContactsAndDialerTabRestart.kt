package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer

// Recomposition entry that replays the captured arguments with a new composer.
class ContactsAndDialerTabRestart(
    val contacts: List<*>,
    val rules: List<*>,
    val contactPhotoRevision: Long,
    val customPhotoUriLookup: Function1<*, *>,
    val contactsGranted: Boolean,
    val onRequestContacts: Function0<*>,
    val onRefreshContacts: Function0<*>,
    val onChooseContactPhoto: Function1<*, *>,
    val onRemoveContactPhoto: Function1<*, *>,
    val onCall: Function1<*, *>,
    val onSms: Function1<*, *>,
    val onWhatsApp: Function1<*, *>,
    val onWhatsAppVideo: Function1<*, *>,
    val onNextChat: Function1<*, *>,
    val dialer: Function3<*, *, *, *>?,
    val changed0: Int,
    val changed1: Int,
) : (Composer, Int) -> Any? {

    /**
     * Replays the captured changed0 and changed1 unchanged and forwards only the new
     * composer and force; the callbacks all share Function1<*, *>, so a swapped argument would
     * still compile.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return contactsAndDialerTabRestart(
            contacts, rules, contactPhotoRevision, customPhotoUriLookup, contactsGranted, onRequestContacts, onRefreshContacts,
            onChooseContactPhoto, onRemoveContactPhoto, onCall, onSms, onWhatsApp,
            onWhatsAppVideo, onNextChat, dialer, changed0, changed1, composer, force
        )
    }
}
