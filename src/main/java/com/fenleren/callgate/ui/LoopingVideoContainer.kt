/*
 * Plays a muted, looping video from a URI in a TextureView, scaled to fill the view with a center
 * crop. A player is built only once both a URI and a surface exist. setMedia and
 * onSurfaceTextureAvailable each try preparation, so whichever arrives second starts it. The
 * prepared and size-change callbacks record the video dimensions and recompute the crop matrix,
 * and so does any view resize. Surface destruction or release() tears down the player and surface.
 * release() also detaches the listener, so a texture that becomes available later starts nothing.
 */
package com.fenleren.callgate.ui

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout

internal class LoopingVideoContainer(context: Context) :
    FrameLayout(context),
    TextureView.SurfaceTextureListener {
    private val textureView = TextureView(context).apply {
        surfaceTextureListener = this@LoopingVideoContainer
    }
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set only in the prepared callback and cleared in releasePlayer, so resuming in setMedia
     * never calls start() on a player that is still preparing.
     */
    private var playerPrepared = false
    private var surface: Surface? = null
    private var currentUri: Uri? = null
    private var videoWidth: Int = 0
    private var videoHeight: Int = 0

    init {
        clipChildren = true
        addView(
            textureView,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER,
            ),
        )
    }

    fun setMedia(uri: Uri) {
        // Same URI with a live player only resumes once it is prepared; the player is not rebuilt.
        if (currentUri == uri && mediaPlayer != null) {
            runCatching {
                if (playerPrepared && mediaPlayer?.isPlaying == false) mediaPlayer?.start()
            }
            return
        }
        currentUri = uri
        preparePlayerIfReady()
    }

    fun release() {
        releasePlayer()
        releaseSurface()
        textureView.surfaceTextureListener = null
    }

    override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        // Drops any Surface that wraps an earlier texture before wrapping the new one.
        releaseSurface()
        surface = Surface(surfaceTexture)
        preparePlayerIfReady()
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        updateCenterCropTransform()
    }

    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        releasePlayer()
        releaseSurface()
        // Returning true lets the TextureView release the SurfaceTexture itself, because nothing
        // here renders to it afterwards.
        return true
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) = Unit

    private fun preparePlayerIfReady() {
        val uri = currentUri ?: return
        // With no stored Surface, this wraps the view's current texture if one exists; otherwise
        // it returns and waits for onSurfaceTextureAvailable.
        val outputSurface = surface ?: run {
            val surfaceTexture = textureView.surfaceTexture ?: return
            Surface(surfaceTexture).also { surface = it }
        }
        // Resetting the sizes makes updateCenterCropTransform do nothing until the new video
        // reports its own dimensions.
        releasePlayer()
        videoWidth = 0
        videoHeight = 0
        val player = MediaPlayer()
        mediaPlayer = player
        runCatching {
            player.setSurface(outputSurface)
            player.setDataSource(context, uri)
            player.isLooping = true
            player.setVolume(0f, 0f)
            player.setOnVideoSizeChangedListener { _, width, height ->
                videoWidth = width
                videoHeight = height
                updateCenterCropTransform()
            }
            player.setOnPreparedListener { preparedPlayer ->
                videoWidth = preparedPlayer.videoWidth
                videoHeight = preparedPlayer.videoHeight
                updateCenterCropTransform()
                playerPrepared = true
                preparedPlayer.start()
            }
            // Returning true marks the error as handled after the player is released, so
            // MediaPlayer does not go on to call a completion listener.
            player.setOnErrorListener { _, _, _ ->
                releasePlayer()
                true
            }
            player.prepareAsync()
        }.onFailure {
            // The identity check clears the field only if it still refers to this failed player.
            if (mediaPlayer === player) mediaPlayer = null
            runCatchingRelease(player)
        }
    }

    private fun releasePlayer() {
        mediaPlayer?.let(::runCatchingRelease)
        mediaPlayer = null
        playerPrepared = false
    }

    private fun releaseSurface() {
        surface?.release()
        surface = null
    }

    private fun updateCenterCropTransform() {
        if (videoWidth <= 0 || videoHeight <= 0) return
        val containerWidth = textureView.width.toFloat()
        val containerHeight = textureView.height.toFloat()
        if (containerWidth <= 0f || containerHeight <= 0f) return
        // The larger ratio makes the video cover the whole view. For example, a 1920x1080 video in
        // a 1080x1920 view gives scale = max(0.5625, 1.778) = 1.778, so the video becomes about
        // 3413x1920. The TextureView stretches content to its own size by default, so the matrix
        // rescales by 3413/1080 ≈ 3.16 in x and 1.0 in y about the center.
        val scale = maxOf(containerWidth / videoWidth.toFloat(), containerHeight / videoHeight.toFloat())
        val scaledWidth = videoWidth.toFloat() * scale
        val scaledHeight = videoHeight.toFloat() * scale
        val matrix = Matrix().apply {
            setScale(
                scaledWidth / containerWidth,
                scaledHeight / containerHeight,
                containerWidth / 2f,
                containerHeight / 2f,
            )
        }
        textureView.setTransform(matrix)
    }
}

private fun runCatchingRelease(player: MediaPlayer) = player.runCatchingRelease()
