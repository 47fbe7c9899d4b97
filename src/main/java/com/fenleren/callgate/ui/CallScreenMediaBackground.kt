/*
 * Shows a call-screen background from a media URI, choosing by its kind between a looping video
 * and an image that starts playing if it is animatable. Each branch wraps a classic Android view
 * in AndroidView, clipped to its bounds on a black background. The update callback runs again on
 * recomposition, and onRelease stops or frees the view's media when it leaves composition. A
 * MediaPlayer helper resets and releases a player and discards any exception.
 */
package com.fenleren.callgate.ui

import android.graphics.drawable.Animatable
import android.media.MediaPlayer
import android.net.Uri
import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.viewinterop.AndroidView
import com.fenleren.callgate.data.CallScreenBackgroundKind
import com.fenleren.callgate.data.CallScreenBackgroundMedia

@Composable
fun CallScreenMediaBackground(
    media: CallScreenBackgroundMedia,
    modifier: Modifier = Modifier,
) {
    // Each kind maps to exactly one composable, and the whole media object is passed through.
    when (media.kind) {
        CallScreenBackgroundKind.VIDEO -> LoopingVideoBackground(media, modifier)
        CallScreenBackgroundKind.IMAGE -> AnimatedImageBackground(media, modifier)
    }
}

@Composable
private fun AnimatedImageBackground(
    media: CallScreenBackgroundMedia,
    modifier: Modifier = Modifier,
) {
    // Caching the parsed Uri by uriString avoids parsing it again on each recomposition.
    val uri = remember(media.uriString) { Uri.parse(media.uriString) }
    AndroidView(
        modifier = modifier.clipToBounds(),
        factory = { context ->
            ImageView(context).apply {
                setBackgroundColor(android.graphics.Color.BLACK)
                // CENTER_CROP fills the view while keeping the aspect ratio, and clipToBounds
                // hides any overflow.
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
        },
        update = { imageView ->
            // The tag holds the URI string last loaded, so the image is only reloaded when it changes.
            if (imageView.tag != media.uriString) {
                (imageView.drawable as? Animatable)?.stop()
                // The tag is set before loading, so the next update sees the same string and skips
                // the reload.
                imageView.tag = media.uriString
                imageView.setImageURI(uri)
            }
            (imageView.drawable as? Animatable)?.start()
        },
        onRelease = { imageView ->
            (imageView.drawable as? Animatable)?.stop()
            imageView.setImageDrawable(null)
        },
    )
}

@Composable
private fun LoopingVideoBackground(
    media: CallScreenBackgroundMedia,
    modifier: Modifier = Modifier,
) {
    val uri = remember(media.uriString) { Uri.parse(media.uriString) }
    // Update calls setMedia on every recomposition, not only when the URI changes.
    AndroidView(
        modifier = modifier.clipToBounds(),
        factory = { context -> LoopingVideoContainer(context).apply { setBackgroundColor(android.graphics.Color.BLACK) } },
        update = { container -> container.setMedia(uri) },
        onRelease = { container -> container.release() },
    )
}

internal fun MediaPlayer.runCatchingRelease() {
    // Any exception from reset or release is dropped, so the caller keeps running.
    runCatching {
        reset()
        release()
    }
}
