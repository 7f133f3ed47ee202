package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLFlippableVideoView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import listeners.AdSessionListener

/**
 * A post or video shown large on a phone's hero page or home-carousel cover: its picture filling
 * the top, the title, excerpt and publisher over the bottom. A post with an inline video (or a
 * video with a file) plays it in place of the picture while the page is shown, when
 * [allowAutoPlay]. On the favourites cover ([isHomeCarouselCover]) the text is larger.
 */
class PostVideoItemView(context: Context) : PageItemView(context), AdSessionListener {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_post_video, this, true)
    }

    private val image: FLMediaView = findViewById(R.id.item_post_video_image)
    private val videoView: FLFlippableVideoView = findViewById(R.id.item_post_video_player)
    private val playMark: View = findViewById(R.id.item_video_play)
    private val title: TextView = findViewById(R.id.item_post_video_title)
    private val excerpt: TextView = findViewById(R.id.item_post_video_excerpt)
    private val attribution: TextView = findViewById(R.id.attribution)
    private var hasVideo = false

    var allowAutoPlay: Boolean = false
    var isHomeCarouselCover: Boolean = false

    override fun onBind(section: Section, item: FeedItem) {
        showImage(image, item.availableImage)
        showText(title, item.title)
        showText(excerpt, item.strippedExcerptText)
        showText(attribution, attributionOf(item))
        title.textSize = if (isHomeCarouselCover) 28f else 22f
        val video = if (item.isVideo && item.h264URL != null) item else item.getInlineH264VideoItem()
        hasVideo = video != null
        playMark.visibility = if (item.isVideo) View.VISIBLE else View.GONE
        videoView.visibility = if (hasVideo) View.VISIBLE else View.GONE
        if (video != null) {
            if (video.width > 0 && video.height > 0) videoView.setVideoSize(video.width, video.height)
            videoView.setVideoUrl(video.h264URL)
            videoView.setAutoplayWithoutSound(true)
            videoView.setLooping(!item.isVideo)
            videoView.setAutoPlay(allowAutoPlay)
        }
    }

    override fun setActive(active: Boolean): Boolean {
        if (hasVideo) {
            if (active && allowAutoPlay) image.visibility = View.INVISIBLE
            videoView.setPageActive(active)
        }
        return active
    }
}
