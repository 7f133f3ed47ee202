/*
 * List item that wraps the current video, tagged CURRENT_VIDEO_INFO.
 */
package flipboard.activities

import flipboard.model.FeedItem
import com.flipboard.data.models.MediaItem

class CurrentVideoItem(
    val videoItem: MediaItem<FeedItem>
) : ListItem(
    TvPlayerItemType.CURRENT_VIDEO_INFO
)
