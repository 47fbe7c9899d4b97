/*
 * Reads phone rows from the Android contacts provider on the IO dispatcher and turns each distinct
 * contact-and-number pair into a DeviceContact. load checks the contacts read permission and
 * queries with a name-sorted projection. It skips blank and repeated numbers, cleans names through
 * cleanDisplayName and returns favorites first.
 */
package com.fenleren.callgate.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.fenleren.callgate.domain.PhoneNumberNormalizer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceContactsRepository(
    private val context: Context
) {
    suspend fun load(): List<DeviceContact> = withContext(Dispatchers.IO) {
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
        // A denied permission and a null cursor both end in an empty list rather than an error.
        if (!hasPermission) return@withContext emptyList()

        val resolver = context.contentResolver
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.STARRED,
            ContactsContract.CommonDataKinds.Phone.PHOTO_URI
        )
        val sortOrder = "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE NOCASE ASC"

        val contacts = ArrayList<DeviceContact>()
        val seen = LinkedHashSet<String>()

        resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            null,
            null,
            sortOrder
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val lookupIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY)
            val nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numberIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val starredIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.STARRED)
            val photoIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)
            while (cursor.moveToNext()) {
                val contactId = cursor.getLong(idIndex)
                // A null NUMBER becomes an empty string so the blank check drops it.
                val rawNumber = cursor.getString(numberIndex)?.trim().orEmpty()
                if (rawNumber.isBlank()) continue
                val normalized = PhoneNumberNormalizer.normalize(rawNumber)
                // One entry per contact and number
                val key = "$contactId:${normalized ?: rawNumber.filter(Char::isDigit)}"
                // add returns false for a repeated key, so only the first row in provider name
                // order survives. With a null normalizer result, "555-1234" and "5551234" on
                // contact 7 both give "7:5551234".
                if (!seen.add(key)) continue

                val providerName = cursor.getString(nameIndex)?.trim().orEmpty()
                val cleanedName = cleanDisplayName(providerName, rawNumber, normalized)
                    .ifBlank { rawNumber }
                contacts += DeviceContact(
                    contactId = contactId,
                    lookupKey = cursor.getString(lookupIndex)?.takeIf { it.isNotBlank() } ?: contactId.toString(),
                    displayName = cleanedName,
                    rawNumber = rawNumber,
                    normalizedNumber = normalized,
                    isFavorite = cursor.getInt(starredIndex) == 1,
                    photoUri = cursor.getString(photoIndex)?.takeIf { it.isNotBlank() }
                )
            }
        }

        // Replaces the provider's order: starred first, then lowercased name, then raw number as
        // the final tiebreak.
        contacts.sortedWith(
            compareByDescending<DeviceContact> { it.isFavorite }
                .thenBy { it.displayName.lowercase() }
                .thenBy { it.rawNumber }
        )
    }

    // Strips a leading copy of the phone number from the name if a lettered name remains.
    private fun cleanDisplayName(
        providerName: String,
        rawNumber: String,
        normalizedNumber: String?
    ): String {
        val name = providerName.trim()
        // load turns this empty result into the raw number.
        if (name.isBlank()) return ""

        // The set drops repeated candidates but keeps this order. The length filter keeps short
        // strings, such as an empty normalized value, from matching the start of ordinary names.
        val candidates = linkedSetOf(
            rawNumber.trim(),
            rawNumber.filter(Char::isDigit),
            normalizedNumber.orEmpty()
        ).filter { it.length >= 6 }

        for (candidate in candidates) {
            // With the name "5551234567 - Bob" and the raw number "5551234567", the prefix goes
            // and trimStart strips the " - ", leaving "Bob".
            if (name.startsWith(candidate, ignoreCase = true)) {
                val remainder = name.removePrefix(candidate)
                    .trimStart(' ', '-', '–', '—', '·', ':')
                // "5551234567 (2)" leaves "(2)", which has no letters, so the next candidate is
                // tried and the full name is kept.
                if (remainder.any { it.isLetter() }) {
                    return remainder
                }
            }
        }
        return name
    }
}
