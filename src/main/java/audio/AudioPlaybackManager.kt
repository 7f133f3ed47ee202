package audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import com.flipboard.data.models.ValidItem
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.Logger

/**
 * Plays one audio item at a time (a podcast episode, an audio article) from its stream URL, for
 * the whole app: the item views show play or pause from the listeners told of every change.
 */
class AudioPlaybackManager private constructor(private val appContext: Context) {

    private var player: MediaPlayer? = null
    private var currentItemId: String? = null
    private var currentSection: Section? = null
    private var playing = false
    private val listeners = ArrayList<(String?, Boolean) -> Unit>()

    /** The item is the one loaded in the player (playing or paused). */
    fun isCurrentItem(item: ValidItem<FeedItem>): Boolean =
        currentItemId != null && currentItemId == item.legacyItem.idString

    val isPlaying: Boolean get() = playing

    /** Starts [item] (played within [section]) in place of whatever was loaded. */
    fun play(item: ValidItem<FeedItem>, section: Section?) {
        val url = item.legacyItem.videoUrl
        release()
        currentItemId = item.legacyItem.idString
        currentSection = section
        if (url == null) {
            log.warn("no stream for audio item $currentItemId")
            notifyListeners()
            return
        }
        val p = MediaPlayer()
        player = p
        try {
            p.setAudioAttributes(
                AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build()
            )
            p.setDataSource(appContext, android.net.Uri.parse(url))
            p.setOnPreparedListener { it.start(); playing = true; notifyListeners() }
            p.setOnCompletionListener { playing = false; notifyListeners() }
            p.setOnErrorListener { _, what, extra ->
                log.warn("playback error $what/$extra for $currentItemId")
                release()
                notifyListeners()
                true
            }
            p.prepareAsync()
        } catch (e: Exception) {
            log.warn("can't play $url: $e")
            release()
        }
        notifyListeners()
    }

    fun pause() {
        val p = player ?: return
        if (playing) {
            p.pause()
            playing = false
            notifyListeners()
        }
    }

    fun resume() {
        val p = player ?: return
        if (!playing) {
            p.start()
            playing = true
            notifyListeners()
        }
    }

    /** Pauses the loaded item when it plays, resumes it when it is paused. */
    fun togglePlayPause() {
        if (playing) pause() else resume()
    }

    fun addListener(listener: (String?, Boolean) -> Unit) {
        synchronized(listeners) { listeners.add(listener) }
    }

    fun removeListener(listener: (String?, Boolean) -> Unit) {
        synchronized(listeners) { listeners.remove(listener) }
    }

    private fun release() {
        player?.release()
        player = null
        playing = false
    }

    private fun notifyListeners() {
        val copy = synchronized(listeners) { listeners.toList() }
        copy.forEach { it(currentItemId, playing) }
    }

    companion object {
        private val log = Logger.create("audio")

        @Volatile
        private var instance: AudioPlaybackManager? = null

        @JvmStatic
        fun getInstance(context: Context): AudioPlaybackManager =
            instance ?: synchronized(this) {
                instance ?: AudioPlaybackManager(context.applicationContext).also { instance = it }
            }
    }
}
