/*
 * Persists the chosen call screen background as a URI string plus an optional MIME type in private
 * shared preferences, and rebuilds a CallScreenBackgroundMedia from them on read. Writes go
 * through setMedia, which the uriString setter also calls after inferring a type. In setMedia a
 * blank URI clears both keys, and a blank or generic type is never stored. getMedia prefers the
 * stored type; otherwise it asks the content resolver, then the provider's display name, then the
 * URI text, and finally classifies the media as video or image.
 */
package com.fenleren.callgate.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.util.Locale

class CallScreenBackgroundStore(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * Blank stored values read as null. Setting a value infers its MIME type through the content
     * resolver before saving, so the setter may run a provider query. Setting null or blank
     * removes both keys.
     */
    var uriString: String?
        get() = preferences.getString(KEY_BACKGROUND_URI, null)?.takeIf { value ->
            value.isNotBlank()
        }
        set(value) {
            setMedia(
                uriString = value,
                mimeType = value?.let(::inferMimeType),
            )
        }

    fun getMedia(): CallScreenBackgroundMedia? {
        val uriString = uriString ?: return null
        // A stored type that is blank or generic is ignored and the type is inferred again from
        // the URI, which may still give null; the kind is then decided from the URI text alone.
        val mimeType = preferences.getString(KEY_BACKGROUND_MIME_TYPE, null)
            ?.takeIf { value -> value.isNotBlank() && !isGenericMimeType(value) }
            ?: inferMimeType(uriString)
        return CallScreenBackgroundMedia(
            uriString = uriString,
            mimeType = mimeType,
            kind = inferKind(
                uriString = uriString,
                mimeType = mimeType,
            ),
        )
    }

    fun setMedia(
        uriString: String?,
        mimeType: String?,
    ) {
        preferences.edit()
            .apply {
                if (uriString.isNullOrBlank()) {
                    remove(KEY_BACKGROUND_URI)
                    remove(KEY_BACKGROUND_MIME_TYPE)
                } else {
                    putString(KEY_BACKGROUND_URI, uriString)
                    // Generic types such as application/octet-stream carry no image or video hint,
                    // so they are dropped and getMedia later infers the type again.
                    if (mimeType.isNullOrBlank() || isGenericMimeType(mimeType)) {
                        remove(KEY_BACKGROUND_MIME_TYPE)
                    } else {
                        putString(KEY_BACKGROUND_MIME_TYPE, mimeType)
                    }
                }
            }
            .apply()
    }

    /**
     * Tries three sources in order and returns the first useful one: the resolver's type (if not
     * blank or generic), the extension of the provider's display name, then the extension of the
     * raw URI string. A URI that cannot be parsed gives null.
     */
    private fun inferMimeType(uriString: String): String? {
        val uri = runCatching { Uri.parse(uriString) }.getOrNull() ?: return null
        val resolvedMimeType = appContext.contentResolver.getType(uri)
            ?.takeIf { value -> value.isNotBlank() && !isGenericMimeType(value) }
        if (resolvedMimeType != null) {
            return resolvedMimeType
        }

        val displayName = queryDisplayName(uri)
        if (displayName != null) {
            val mimeTypeFromName = inferMimeTypeFromName(displayName)
            if (mimeTypeFromName != null) {
                return mimeTypeFromName
            }
        }

        return inferMimeTypeFromName(uriString)
    }

    private fun inferKind(
        uriString: String,
        mimeType: String?,
    ): CallScreenBackgroundKind {
        // A video or image MIME type decides at once. Otherwise the lowercased URI is checked, so
        // ".../video/media/12" or an encoded "video%3A12" also count as video. Anything else is
        // treated as an image.
        if (mimeType?.startsWith("video/") == true) {
            return CallScreenBackgroundKind.VIDEO
        }
        if (mimeType?.startsWith("image/") == true) {
            return CallScreenBackgroundKind.IMAGE
        }
        val normalizedUri = uriString.lowercase(Locale.ROOT)
        val looksLikeVideo = listOf(".mp4", ".m4v", ".webm", ".mov", ".3gp")
            .any(normalizedUri::endsWith) ||
            normalizedUri.contains("/video") ||
            normalizedUri.contains("video%3a")
        return if (looksLikeVideo) {
            CallScreenBackgroundKind.VIDEO
        } else {
            CallScreenBackgroundKind.IMAGE
        }
    }

    /**
     * Reads the DISPLAY_NAME column of the first row. A null cursor, an empty cursor, a missing
     * column or any exception from the query yields null.
     */
    private fun queryDisplayName(uri: Uri): String? {
        return runCatching {
            appContext.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    return@use null
                }
                val columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (columnIndex < 0) {
                    null
                } else {
                    cursor.getString(columnIndex)
                }
            }
        }.getOrNull()
    }

    private fun inferMimeTypeFromName(name: String): String? {
        // The extension is lowercased before lookup, so a name such as beach.JPG is looked up as
        // jpg; a name with no extension returns null.
        val extension = MimeTypeMap.getFileExtensionFromUrl(name)?.takeIf { value ->
            value.isNotBlank()
        } ?: return null
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
    }

    private fun isGenericMimeType(mimeType: String): Boolean {
        return mimeType.equals("application/octet-stream", ignoreCase = true) ||
            mimeType.equals("application/unknown", ignoreCase = true)
    }

    private companion object {
        const val PREFERENCES_NAME = "callgate_call_screen"
        const val KEY_BACKGROUND_URI = "background_uri"
        const val KEY_BACKGROUND_MIME_TYPE = "background_mime_type"
    }
}
