/*
 * Wraps one MediaItem of FeedItem as a list entry of type VIDEO_ITEM.
 */
package flipboard.activities

import flipboard.model.FeedItem
import com.flipboard.data.models.MediaItem

class VideoItemViewHolder(val videoItem: MediaItem<FeedItem>) : ListItem(TvPlayerItemType.VIDEO_ITEM)
