package flipboard.gui

import android.net.Uri
import android.view.View
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

/**
 * Plays one video in a [PlayerView]: a loading indicator shows while it prepares or buffers, a
 * play button while it is paused or finished (a tap on it plays), and the listener hears when it
 * is ready, when it starts or stops playing, and its progress in per cent about four times a
 * second.
 */
class VideoPlayerController(
    private val playerView: PlayerView,
    private val loadingIndicator: View,
    private val playButton: View
) {

    interface PlayerListener {
        fun onPrepared()

        fun onPlayingChanged(isPlaying: Boolean)

        /** [progress] is 0 to 100. */
        fun onProgress(progress: Float, videoDurationMillis: Long)

        /** The video played to its end: [totalPlayTimeMillis] played in all, its [videoViewCount]th time through. */
        fun onPlaybackEnded(totalPlayTimeMillis: Long, videoViewCount: Int) {}
    }

    private var player: ExoPlayer? = null
    private var listener: PlayerListener? = null
    private var preparedReported = false
    private var playingSince = 0L
    private var totalPlayTimeMillis = 0L
    private var viewCount = 0

    private val progressTicker = object : Runnable {
        override fun run() {
            val p = player ?: return
            val duration = p.duration
            if (duration > 0) listener?.onProgress(100f * p.currentPosition.coerceAtMost(duration) / duration, duration)
            if (p.isPlaying) playerView.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            loadingIndicator.visibility = if (playbackState == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
            when (playbackState) {
                Player.STATE_READY -> if (!preparedReported) {
                    preparedReported = true
                    listener?.onPrepared()
                }
                Player.STATE_ENDED -> {
                    progressTicker.run()
                    playButton.visibility = View.VISIBLE
                    if (playingSince != 0L) {
                        totalPlayTimeMillis += android.os.SystemClock.elapsedRealtime() - playingSince
                        playingSince = 0L
                    }
                    viewCount++
                    listener?.onPlaybackEnded(totalPlayTimeMillis, viewCount)
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            playButton.visibility = if (isPlaying) View.GONE else View.VISIBLE
            if (isPlaying) {
                playingSince = android.os.SystemClock.elapsedRealtime()
            } else if (playingSince != 0L) {
                totalPlayTimeMillis += android.os.SystemClock.elapsedRealtime() - playingSince
                playingSince = 0L
            }
            playerView.removeCallbacks(progressTicker)
            if (isPlaying) playerView.post(progressTicker)
            listener?.onPlayingChanged(isPlaying)
        }

        override fun onPlayerError(error: PlaybackException) {
            loadingIndicator.visibility = View.GONE
            playButton.visibility = View.VISIBLE
        }
    }

    init {
        playButton.setOnClickListener { play() }
    }

    /** Prepares [url] (of [mimeType], when known) without starting it. */
    fun load(url: String, mimeType: String?, listener: PlayerListener) {
        reset()
        this.listener = listener
        val p = ExoPlayer.Builder(playerView.context).build()
        player = p
        p.addListener(playerListener)
        playerView.player = p
        val item = MediaItem.Builder().setUri(Uri.parse(url)).apply { if (mimeType != null) setMimeType(mimeType) }.build()
        p.setMediaItem(item)
        loadingIndicator.visibility = View.VISIBLE
        playButton.visibility = View.GONE
        p.prepare()
    }

    fun play() {
        val p = player ?: return
        if (p.playbackState == Player.STATE_ENDED) p.seekTo(0)
        p.play()
    }

    fun pause() {
        player?.pause()
    }

    /** Pauses and goes back to the start. */
    fun stop() {
        val p = player ?: return
        p.pause()
        p.seekTo(0)
    }

    fun seekTo(positionMillis: Int) {
        player?.seekTo(positionMillis.toLong())
    }

    fun getCurrentPosition(): Long = player?.currentPosition ?: 0L

    /** Releases the player; [load] makes a new one. */
    fun reset() {
        playerView.removeCallbacks(progressTicker)
        playingSince = 0L
        totalPlayTimeMillis = 0L
        viewCount = 0
        player?.let {
            it.removeListener(playerListener)
            it.release()
        }
        player = null
        playerView.player = null
        listener = null
        preparedReported = false
        loadingIndicator.visibility = View.GONE
    }

    private companion object {
        const val PROGRESS_INTERVAL_MS = 250L
    }
}
