package flipboard.gui

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.FrameLayout
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * An inline video in a feed page: it plays one URL on a TextureView, starts by itself when
 * auto-play is on and its page is the one shown, pauses when the page is left, and reports its
 * state changes, buffering, progress (in per cent) and watched time. The video keeps its aspect
 * ratio: fitted inside the view, or cropped to fill it with [cropToFit].
 */
class FLFlippableVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), TextureView.SurfaceTextureListener {

    enum class VideoState { Preparing, Prepared, Buffering, Buffered, Playing, Paused, Stopped, Error }

    class VideoStateMessage(val state: VideoState)

    private val textureView = TextureView(context)
    private var surface: Surface? = null
    private var player: MediaPlayer? = null
    private var prepared = false
    private var url: String? = null

    private var videoWidth = 0
    private var videoHeight = 0

    private var autoPlay = false
    private var autoplayWithoutSound = true
    private var pageActive = false
    private var muted = false
    private var looping = false
    private var playWhenPrepared = false
    private var pendingSeek = -1

    private var bufferingListener: MediaPlayer.OnBufferingUpdateListener? = null
    private var progressCallback: ((Int) -> Unit)? = null
    private var lastProgressPercent = -1

    private val stateSubject = PublishSubject.create<VideoStateMessage>()

    /** State changes, on the main thread, from the first one after subscribing. */
    val videoStateObservable: Observable<VideoStateMessage> = stateSubject.hide()

    /** Crop the video to fill the view (true) or fit it inside with bars (false). */
    var cropToFit = false
        set(value) {
            field = value
            updateTransform()
        }

    /** How many times the video ran to its end and started again since [resetLoopCount]. */
    var loopCount = 0
        private set

    private var watchedMs = 0L
    private var playingSince = -1L

    /** Milliseconds of playback so far, pauses not counted. */
    val totalWatchedTime: Long
        get() = watchedMs + if (playingSince >= 0) SystemClock.elapsedRealtime() - playingSince else 0L

    /** Length in ms once prepared, else -1. */
    val duration: Int
        get() = if (prepared) player?.duration ?: -1 else -1

    /** Position in ms once prepared, else 0. */
    val currentPosition: Int
        get() = if (prepared) player?.currentPosition ?: 0 else 0

    /** Height of the picture as drawn: the fitted height, or the view's when cropped. */
    val scaledHeight: Int
        get() {
            if (cropToFit || videoWidth <= 0 || videoHeight <= 0) return measuredHeight
            return minOf(measuredHeight, measuredWidth * videoHeight / videoWidth)
        }

    private val progressTicker = object : Runnable {
        override fun run() {
            val p = player
            if (p != null && prepared && p.isPlaying) {
                val length = p.duration
                if (length > 0) reportProgress((p.currentPosition.toLong() * 100 / length).toInt())
                postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }
    }

    init {
        textureView.surfaceTextureListener = this
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    /** A new URL stops what plays and is prepared as soon as the surface exists. */
    fun setVideoUrl(url: String?) {
        if (url == this.url) return
        releasePlayer()
        this.url = url
        loopCount = 0
        preparePlayer()
    }

    /** The video's size in pixels, so the view can keep its aspect ratio before it loads. */
    fun setVideoSize(width: Int, height: Int) {
        if (width == videoWidth && height == videoHeight) return
        videoWidth = width
        videoHeight = height
        requestLayout()
        updateTransform()
    }

    /** Whether the video starts by itself while its page is active. */
    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        if (autoPlay && pageActive) play()
    }

    /** Whether auto-played video starts muted. */
    fun setAutoplayWithoutSound(withoutSound: Boolean) {
        autoplayWithoutSound = withoutSound
    }

    fun setMuted(muted: Boolean) {
        this.muted = muted
        applyVolume()
    }

    fun setLooping(looping: Boolean) {
        this.looping = looping
    }

    fun setOnBufferingUpdateListener(listener: MediaPlayer.OnBufferingUpdateListener?) {
        bufferingListener = listener
        player?.setOnBufferingUpdateListener(listener)
    }

    /** Hears the playback progress in per cent, each time it changes, and 100 at the end. */
    fun setDurationCallback(callback: ((Int) -> Unit)?) {
        progressCallback = callback
    }

    /** The page holding the view became (or stopped being) the one shown. */
    fun setPageActive(active: Boolean) {
        pageActive = active
        if (active) {
            if (autoPlay) {
                if (autoplayWithoutSound) setMuted(true)
                play()
            }
        } else {
            pause()
        }
    }

    fun play() {
        playWhenPrepared = true
        val p = player
        if (p == null) {
            preparePlayer()
            return
        }
        if (!prepared || p.isPlaying) return
        p.start()
        startWatching()
        emit(VideoState.Playing)
        removeCallbacks(progressTicker)
        post(progressTicker)
    }

    fun pause() {
        playWhenPrepared = false
        val p = player ?: return
        if (prepared && p.isPlaying) {
            p.pause()
            stopWatching()
            removeCallbacks(progressTicker)
            emit(VideoState.Paused)
        }
    }

    fun seekTo(positionMs: Int) {
        val p = player
        if (p != null && prepared) p.seekTo(positionMs) else pendingSeek = positionMs
    }

    fun resetLoopCount() {
        loopCount = 0
        watchedMs = 0L
        if (playingSince >= 0) playingSince = SystemClock.elapsedRealtime()
    }

    /** Stops and forgets the video, its size and its counters, for the next item. */
    fun reset() {
        releasePlayer()
        url = null
        videoWidth = 0
        videoHeight = 0
        loopCount = 0
        watchedMs = 0L
        playingSince = -1L
        lastProgressPercent = -1
        requestLayout()
    }

    private fun preparePlayer() {
        val target = surface ?: return
        val source = url ?: return
        if (player != null) return
        prepared = false
        val p = MediaPlayer()
        player = p
        try {
            p.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            p.setSurface(target)
            p.setDataSource(source)
            p.setOnPreparedListener { onPrepared(it) }
            p.setOnCompletionListener { onCompletion(it) }
            p.setOnVideoSizeChangedListener { _, w, h -> if (w > 0 && h > 0) setVideoSize(w, h) }
            p.setOnBufferingUpdateListener(bufferingListener)
            p.setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> emit(VideoState.Buffering)
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> emit(VideoState.Buffered)
                }
                false
            }
            p.setOnErrorListener { _, _, _ ->
                emit(VideoState.Error)
                releasePlayer()
                true
            }
            emit(VideoState.Preparing)
            p.prepareAsync()
        } catch (e: Exception) {
            emit(VideoState.Error)
            releasePlayer()
        }
    }

    private fun onPrepared(p: MediaPlayer) {
        prepared = true
        applyVolume()
        if (pendingSeek >= 0) {
            p.seekTo(pendingSeek)
            pendingSeek = -1
        }
        emit(VideoState.Prepared)
        if (playWhenPrepared || (autoPlay && pageActive)) play()
    }

    private fun onCompletion(p: MediaPlayer) {
        reportProgress(100)
        if (looping) {
            loopCount++
            lastProgressPercent = -1
            p.seekTo(0)
            p.start()
            removeCallbacks(progressTicker)
            post(progressTicker)
        } else {
            stopWatching()
            removeCallbacks(progressTicker)
            playWhenPrepared = false
            emit(VideoState.Stopped)
        }
    }

    private fun reportProgress(percent: Int) {
        if (percent == lastProgressPercent) return
        lastProgressPercent = percent
        progressCallback?.invoke(percent)
    }

    private fun applyVolume() {
        val volume = if (muted) 0f else 1f
        if (prepared) player?.setVolume(volume, volume)
    }

    private fun startWatching() {
        if (playingSince < 0) playingSince = SystemClock.elapsedRealtime()
    }

    private fun stopWatching() {
        if (playingSince >= 0) {
            watchedMs += SystemClock.elapsedRealtime() - playingSince
            playingSince = -1L
        }
    }

    private fun releasePlayer() {
        removeCallbacks(progressTicker)
        stopWatching()
        player?.let {
            it.setOnErrorListener(null)
            it.release()
        }
        player = null
        prepared = false
    }

    private fun emit(state: VideoState) {
        stateSubject.onNext(VideoStateMessage(state))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (videoWidth > 0 && videoHeight > 0 &&
            MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY &&
            MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
        ) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            var height = width * videoHeight / videoWidth
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
            }
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateTransform()
    }

    /** Scales the texture so the picture keeps its aspect ratio, fitted or cropped. */
    private fun updateTransform() {
        val viewWidth = textureView.width.takeIf { it > 0 } ?: width
        val viewHeight = textureView.height.takeIf { it > 0 } ?: height
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) return
        val viewRatio = viewWidth.toFloat() / viewHeight
        val videoRatio = videoWidth.toFloat() / videoHeight
        var scaleX = 1f
        var scaleY = 1f
        if (cropToFit == (videoRatio > viewRatio)) {
            scaleX = videoRatio / viewRatio
        } else {
            scaleY = viewRatio / videoRatio
        }
        textureView.setTransform(Matrix().apply { setScale(scaleX, scaleY, viewWidth / 2f, viewHeight / 2f) })
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        surface = Surface(texture)
        updateTransform()
        preparePlayer()
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        updateTransform()
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        releasePlayer()
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}

    override fun onDetachedFromWindow() {
        pause()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val PROGRESS_INTERVAL_MS = 250L
    }
}
