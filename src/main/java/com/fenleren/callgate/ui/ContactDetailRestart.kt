/*
 * Holds every argument of one contact-detail call, plus two change-flag words, so that this
 * function value can run contactDetailRestart again later when it is given only a composer and an
 * Int.
 */
package com.fenleren.callgate.ui

import androidx.compose.runtime.Composer
import com.fenleren.callgate.data.CallRuleEntity
import com.fenleren.callgate.data.DeviceContact

// Recomposition entry that replays the captured arguments with a new composer.
class ContactDetailRestart(
    val contact: DeviceContact?,
    val rule: CallRuleEntity?,
    val customPhotoUri: String?,
    val hasCustomPhoto: Boolean,
    val photoRevision: Long,
    val onCall: Function0<*>,
    val onSms: Function0<*>,
    val onWhatsApp: Function0<*>,
    val onWhatsAppVideo: Function0<*>,
    val onNextChat: Function0<*>,
    val onCopy: Function0<*>,
    val onRule: Function0<*>,
    val onPhoto: Function0<*>,
    val onClose: Function0<*>,
    val changed0: Int,
    val changed1: Int,
) : (Composer, Int) -> Any? {

    override fun invoke(composer: Composer, force: Int): Any? {
        // Passes the arguments in a fixed order: the captured fields as declared, then changed0
        // and changed1, then the composer and force received here. The result comes back
        // unchanged.
        return contactDetailRestart(
            contact, rule, customPhotoUri, hasCustomPhoto, photoRevision, onCall, onSms, onWhatsApp,
            onWhatsAppVideo, onNextChat, onCopy, onRule, onPhoto, onClose,
            changed0, changed1, composer, force
        )
    }
}
