/*
 * Auto-reply settings whose defaults are soft-reject SMS off, a stock message and a 24-hour
 * cooldown.
 */
package com.fenleren.callgate.data

data class AutoReplySettingsEntity(
    val id: Int = 1,
    val softRejectSmsEnabled: Boolean = false,
    val message: String = DEFAULT_SOFT_REJECT_MESSAGE,
    val cooldownHours: Int = 24
) {
    companion object {
        /**
         * Default text for the soft-reject reply.
         */
        const val DEFAULT_SOFT_REJECT_MESSAGE =
            "Nu ai acces la apeluri cu Fenleren. Daca este o greseala, scrie pe WhatsApp sau NextChat."
    }
}
