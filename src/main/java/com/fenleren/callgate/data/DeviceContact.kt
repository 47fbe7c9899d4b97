/*
 * Holds one phone number of one device contact, plus a key for that pairing.
 */
package com.fenleren.callgate.data

data class DeviceContact(
    val contactId: Long,
    val lookupKey: String,
    val displayName: String,
    val rawNumber: String,
    val normalizedNumber: String?,
    val isFavorite: Boolean = false,
    val photoUri: String? = null
) {
    /**
     * Uses the lookup key rather than the numeric id; with lookupKey "k" and no normalized number,
     * "+1 555-12" gives "k:155512".
     */
    val stableKey: String
        get() = "$lookupKey:${normalizedNumber ?: rawNumber.filter(Char::isDigit)}"
}
