/*
 * Loads a chosen background image as a Compose ImageBitmap, decoding it off the main thread and
 * shrinking large images. The composable restarts loading whenever the URI, size limit or refresh
 * key changes. Any decode failure yields null rather than an exception.
 */
package com.fenleren.callgate.ui

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun rememberBackgroundBitmap(
    uriString: String?,
    maxDimension: Int = 1_600,
    refreshKey: Long = 0L
): ImageBitmap? {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    val background = produceState<ImageBitmap?>(null, uriString, maxDimension, refreshKey) {
        // Clears the previous image so a stale background is not shown while the new one loads or
        // when the URI is blank.
        value = null
        val uri = uriString?.takeIf(String::isNotBlank)?.let(Uri::parse) ?: return@produceState
        value = withContext(Dispatchers.IO) {
            // Decode errors, such as a missing or unreadable file, are caught and leave the value
            // null.
            runCatching {
                decodeBackgroundBitmap(applicationContext, uri, maxDimension).asImageBitmap()
            }.getOrNull()
        }
    }
    return background.value
}

private fun decodeBackgroundBitmap(
    context: Context,
    uri: Uri,
    maxDimension: Int
): Bitmap {
    // file URIs are decoded straight from their path, and every other scheme goes through the
    // content resolver.
    val source = if (uri.scheme.equals(ContentResolver.SCHEME_FILE, ignoreCase = true)) {
        val path = uri.path?.takeIf(String::isNotBlank)
            ?: error("Fundalul local nu are o cale validă.")
        ImageDecoder.createSource(File(path))
    } else {
        ImageDecoder.createSource(context.contentResolver, uri)
    }
    return ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
        // Downsample so the larger side fits within maxDimension.
        val largestDimension = maxOf(info.size.width, info.size.height).coerceAtLeast(1)
        // Ceiling division: a 4000 px side with a limit of 1600 gives (4000 + 1599) / 1600 = 3, so
        // the decoder is asked to keep one pixel in three.
        val sampleSize = ((largestDimension + maxDimension.coerceAtLeast(1) - 1) /
            maxDimension.coerceAtLeast(1)).coerceAtLeast(1)
        decoder.setTargetSampleSize(sampleSize)
    }
}
