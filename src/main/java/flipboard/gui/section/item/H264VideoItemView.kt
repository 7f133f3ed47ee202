package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import listeners.AdSessionListener

/**
 * A video item with a playable file (its H264 URL) and a poster: the poster with a play mark until
 * the video plays in place, its title and publisher below. With [allowAutoPlay] (one video a page)
 * it starts by itself, muted, while its page is shown; otherwise a tap on the poster starts it.
 */
class H264VideoItemView(context: Context) : PageItemView(context), AdSessionListener {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_h264_video, this, true)
    }

    private val videoView: FLFlippableVideoView = findViewById(R.id.item_video_player)
    private val poster: FLMediaView = findViewById(R.id.item_video_poster)
    private val playMark: View = findViewById(R.id.item_video_play)
    private val title: TextView = findViewById(R.id.item_video_title)
    private val attribution: TextView = findViewById(R.id.attribution)

    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    /** The video may start by itself while its page is shown. */
    var allowAutoPlay: Boolean = false
        set(value) {
            field = value
            videoView.setAutoPlay(value)
        }

    override fun onBind(section: Section, item: FeedItem) {
        showImage(poster, item.posterImage ?: item.availableImage)
        showText(title, item.title)
        showText(attribution, attributionOf(item))
        if (item.width > 0 && item.height > 0) videoView.setVideoSize(item.width, item.height)
        videoView.setVideoUrl(item.h264URL)
        videoView.setAutoplayWithoutSound(true)
        videoView.setAutoPlay(allowAutoPlay)
        playMark.visibility = View.VISIBLE
        playMark.setOnClickListener { startPlaying() }
    }

    private fun startPlaying() {
        poster.visibility = View.GONE
        playMark.visibility = View.GONE
        videoView.setMuted(false)
        videoView.play()
        sectionViewUsageTracker?.let { it.viewCount++ }
    }

    /** The page came on screen (the video may auto-play) or went away (it pauses). */
    override fun setActive(active: Boolean): Boolean {
        if (active && allowAutoPlay) {
            poster.visibility = View.GONE
            playMark.visibility = View.GONE
        }
        videoView.setPageActive(active)
        return active
    }
}
