/*
 * Imports an image Uri as a contact's custom photo through ContactPhotoStore and reports the
 * outcome with a toast. It suspends until importPhoto returns its Result, so it must be called
 * from a coroutine.
 */
package com.fenleren.callgate

import android.net.Uri
import android.util.Log
import android.widget.Toast
import com.fenleren.callgate.data.ContactPhotoStore

internal suspend fun importContactPhoto(
    contactPhotoStore: ContactPhotoStore,
    lookupKey: String,
    uri: Uri,
    activity: MainActivity,
    displayName: String?,
) {
    contactPhotoStore.importPhoto(lookupKey, uri)
        .onSuccess {
            Toast.makeText(
                activity,
                "Fotografia pentru ${displayName.orEmpty().ifBlank { "contact" }} a fost salvată.",
                Toast.LENGTH_SHORT,
            ).show()
        }
        .onFailure { error ->
            Log.e("ContactPhotoStore", "Nu s-a putut importa fotografia pentru $lookupKey.", error)
            // The failure is logged with the lookup key and the error before the longer-lived
            // toast is shown.
            Toast.makeText(
                activity,
                "Fotografia nu a putut fi salvată.",
                Toast.LENGTH_LONG,
            ).show()
        }
}
