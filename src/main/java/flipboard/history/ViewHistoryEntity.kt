package flipboard.history

import com.flipboard.data.models.ValidItem as AudioItem
import com.flipboard.data.models.GalleryItem
import com.flipboard.data.models.MediaItem
import com.flipboard.data.models.TopicItem
import androidx.recyclerview.widget.DiffUtil
import flipboard.model.FeedItem
import flipboard.model.toValidItem

/**
 *  A view history entry.
 */
data class ViewHistoryEntity(
    /**
     * Unique identifier of the history entry.
     */
    val id: String,

    /**
     * Timestamp when the item was viewed.
     */
    val timeViewedSeconds: Long,

    /**
     * The viewed item.
     */
    val validItem: AudioItem<FeedItem>,

    /**
     * The item title.
     */
    val title: String?,

    /**
     * The item's publisher name.
     */
    val publisherName: String?,

    /**
     * The item's domain name.
     */
    val domainName: String?,

    /**
     * The item's type.
     */
    val type: String
) {

    companion object {

        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ViewHistoryEntity>() {

            // This compares identity, not id, so only the same instance counts as the same item.
            override fun areItemsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity) = oldItem === newItem

            // The data class equality compares every field, including validItem.
            override fun areContentsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity) = oldItem == newItem
        }

        /**
         * Returns null when the item can't be converted or isn't a gallery, topic or media item.
         */
        fun fromFeedItem(feedItem: FeedItem) = feedItem.toValidItem(false)?.run {
            // Only gallery, topic and media items are kept in the history.
            if (this is GalleryItem || this is TopicItem || this is MediaItem) {
                // title and publisherName use the same helpers as Migration1To2, so new and
                // migrated rows agree.
                ViewHistoryEntity(
                        id = id,
                        timeViewedSeconds = System.currentTimeMillis() / 1000,
                        validItem = this,
                        title = ViewHistoryUtil.getItemIdentifier(this),
                        publisherName = ViewHistoryUtil.getItemLinkUrl(this),
                        domainName = domainName,
                        type = itemType
                )
            } else {
                null
            }
        }
    }

    override fun toString() = "ViewHistoryEntity(id=$id, timeViewedSeconds=$timeViewedSeconds, validItem=$validItem, title=$title, " +
            "publisherName=$publisherName, domainName=$domainName, type=$type)"
}
