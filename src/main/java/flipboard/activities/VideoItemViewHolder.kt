package flipboard.activities

import flipboard.model.FeedItem
import com.flipboard.data.models.MediaItem as TypedItem

/**
 * A list entry of type VIDEO_ITEM that holds the typed feed item.
 */
class VideoItemViewHolder(val videoItem: TypedItem<FeedItem>) : ListItem(TvPlayerItemType.VIDEO_ITEM)
