/*
 * A view holder that inflates the tv_player_item_video layout and fills it from a
 * MediaItem<FeedItem>: image, title, publisher name and avatar, duration and publish time. The
 * click listener is set once in init and reads videoItem when clicked. Because each bind replaces
 * videoItem, the callback gets whichever video was bound most recently.
 */
package flipboard.activities

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ui.ViewUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.util.ImageManager
import com.flipboard.data.models.MediaItem
import time.TimeUtils

class VideoItemViewHolder2(parent: ViewGroup, onClickVideo: (MediaItem<FeedItem>) -> Unit)
    : ItemViewHolder(LayoutInflater
        .from(parent.context)
        .inflate(R.layout.tv_player_item_video, parent, false)) {

    private val mediaView: FLMediaView = itemView.findViewById(R.id.tv_player_item_video_media)
    private val titleView: TextView = itemView.findViewById(R.id.tv_player_item_video_title)
    private val durationView: TextView = itemView.findViewById(R.id.tv_player_item_playback_duration)
    private val publisherNameView: TextView = itemView.findViewById(R.id.tv_player_item_video_publisher_name)
    private val publisherAvatarView: FLMediaView = itemView.findViewById(R.id.tv_player_item_video_publisher_avatar)
    private val timestampView: TextView = itemView.findViewById(R.id.tv_player_item_video_timestamp)

    /**
     * This must be assigned by bind before any click, because reading a lateinit property earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var videoItem: MediaItem<FeedItem>

    init {
        itemView.setOnClickListener { onClickVideo(videoItem) }
    }

    override fun bind(item: ListItem) {
        videoItem = (item as VideoItemViewHolder).videoItem

        val c = itemView.context
        ImageManager.newRequestBuilder(c)
                .withValidImage(videoItem.image)
                .intoMediaView(mediaView)

        titleView.text = videoItem.title
        publisherNameView.text = videoItem.sectionLink?.title
        // The duration is treated as seconds, so 95 becomes "01:35". A null duration passes null
        // to setTextOrGone.
        val durationText = videoItem.duration
                ?.let { DateUtils.formatElapsedTime(it.toLong()) }
        ViewUtils.setTextOrGone(
                durationView,
                durationText
        )

        // Holders are reused, so both branches set the visibility; without the VISIBLE reset, an
        // avatar hidden for one item would stay hidden for the next.
        if (videoItem.sectionLink?.image != null) {
            publisherAvatarView.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(itemView.context)
                    .withDefaultBorder()
                    .withValidImage(videoItem.sectionLink
                            ?.image)
                    .intoMediaView(publisherAvatarView)
        } else {
            publisherAvatarView.visibility = View.GONE
        }

        // A null publishedAt skips formatting and passes null to setTextOrGone.
        val timestampText = videoItem.publishedAt?.let {
            TimeUtils.formatTimestamp(it, itemView.context, false)
        }
        ViewUtils.setTextOrGone(timestampView, timestampText)
    }
}
