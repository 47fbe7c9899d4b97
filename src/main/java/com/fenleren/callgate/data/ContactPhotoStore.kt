package com.fenleren.callgate.data

import java.security.MessageDigest

/**
 * Hashes the trimmed lookup key with SHA-256 into 64 lowercase hex characters. A blank key gives
 * null.
 */
fun contactPhotoFileToken(lookupKey: String): String? {
    val normalized = lookupKey.trim().ifEmpty {
        return null
    }

    val digest = MessageDigest.getInstance("SHA-256")
        .digest(normalized.toByteArray(Charsets.UTF_8))
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }
}
