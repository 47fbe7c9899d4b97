/*
 * Holds one call-log row, and `dialableNumber` chooses a number to dial from its stored number
 * fields.
 */
package com.fenleren.callgate.data

import com.fenleren.callgate.domain.PhoneNumberNormalizer

data class DeviceCallLogEntry(
    val id: Long,
    val displayName: String,
    val rawNumber: String,
    val normalizedNumber: String?,
    val type: DeviceCallType,
    val occurredAt: Long,
    val durationSeconds: Long,
) {
    /**
     * Prefers the sanitized raw number, then the normalized number, then the trimmed raw text;
     * blanked hidden numbers reach the last fallback.
     */
    val dialableNumber: String
        get() = PhoneNumberNormalizer.sanitizeDialString(rawNumber) ?: normalizedNumber ?: rawNumber.trim()
}
