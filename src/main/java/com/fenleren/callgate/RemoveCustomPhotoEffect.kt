/*
 * Removes a contact's custom photo through ContactPhotoStore, using the contact's lookup key. It
 * then shows a short toast naming the contact on success, or a longer one on failure.
 */
package com.fenleren.callgate

import android.widget.Toast
import com.fenleren.callgate.data.ContactPhotoStore
import com.fenleren.callgate.data.DeviceContact

internal suspend fun removeCustomPhoto(
    contactPhotoStore: ContactPhotoStore,
    contact: DeviceContact,
    activity: MainActivity,
) {
    // Suspends until removePhoto returns its Result, so it must be called from a coroutine.
    contactPhotoStore.removePhoto(contact.lookupKey)
        .onSuccess {
            Toast.makeText(
                activity,
                "Fotografia personalizată pentru ${contact.displayName} a fost eliminată.",
                Toast.LENGTH_SHORT,
            ).show()
        }
        .onFailure {
            Toast.makeText(
                activity,
                "Fotografia nu a putut fi eliminată.",
                Toast.LENGTH_LONG,
            ).show()
        }
}
