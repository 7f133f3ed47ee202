package flipboard.gui.section.item

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A video on a page of the video-group template: its poster with a play mark and its length, the
 * title and publisher beside it. A tap opens the video (the page's click listener, through the
 * tag the adapter sets).
 */
class VideoGroupItemView(context: Context) : PageItemView(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_video_group, this, true)
    }

    private val poster: FLMediaView = findViewById(R.id.item_video_poster)
    private val duration: TextView = findViewById(R.id.item_video_duration)
    private val title: TextView = findViewById(R.id.item_video_title)
    private val attribution: TextView = findViewById(R.id.attribution)

    override fun onBind(section: Section, item: FeedItem) {
        showImage(poster, item.posterImage ?: item.availableImage)
        showText(title, item.title)
        showText(attribution, attributionOf(item))
        // The server gives the length in seconds.
        showText(duration, item.duration.takeIf { it > 0 }?.let { DateUtils.formatElapsedTime(it.toLong()) })
    }
}
