/*
 * Exposes ContactPhotoStore's custom-photo lookup as a (String) -> String? function keyed by
 * contact lookup key.
 */
package com.fenleren.callgate

import com.fenleren.callgate.data.ContactPhotoStore

internal class CustomPhotoUriLookup(private val delegate: ContactPhotoStore) : (String) -> String? {
    override fun invoke(lookupKey: String): String? =
        delegate.customPhotoUriForLookupKey(lookupKey)
}
