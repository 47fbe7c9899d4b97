package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer

// Recomposition entry that replays the captured arguments with a new composer.
class ContactsTabRestart(
    val contacts: List<*>,
    val rules: List<*>,
    val customPhotoUris: Map<*, *>,
    val contactPhotoRevision: Long,
    val initialQuery: String?,
    val initialContactId: Long,
    val onCall: Function1<*, *>,
    val onSms: Function1<*, *>,
    val onWhatsApp: Function1<*, *>,
    val onWhatsAppVideo: Function1<*, *>,
    val onNextChat: Function1<*, *>,
    val photoDialog: Function3<*, *, *, *>,
    val changed0: Int,
    val changed1: Int,
    val defaults: Int,
) : (Composer, Int) -> Any? {

    /**
     * Passes three captured flag words plus force; the two Longs and the five callbacks share
     * types, so their order here cannot be type-checked.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return contactsTabRestart(
            contacts, rules, customPhotoUris, contactPhotoRevision, initialQuery, initialContactId, onCall, onSms,
            onWhatsApp, onWhatsAppVideo, onNextChat, photoDialog, changed0, changed1,
            defaults, composer, force
        )
    }
}
