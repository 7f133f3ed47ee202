package flipboard.history

import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.ArticleItem
import com.flipboard.data.models.MediaItem
import com.flipboard.data.models.TopicItem
import androidx.recyclerview.widget.DiffUtil
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import flipboard.model.FeedItem
import flipboard.model.toValidItem

/**
 *  A view history entry.
 */
@Entity(tableName = "view_history", indices = [Index(value = ["item_type"], name = "type_index")])
data class ViewHistoryEntity(
    /**
     * Unique identifier of the history entry.
     */
    @PrimaryKey
    val id: String,

    /**
     * Timestamp when the item was viewed.
     */
    @ColumnInfo(name = "time_viewed")
    val timeViewedSeconds: Long,

    /**
     * The viewed item.
     */
    @ColumnInfo(name = "valid_item")
    val validItem: ValidItem<FeedItem>,

    /**
     * The item title.
     */
    @ColumnInfo(name = "title")
    val title: String?,

    /**
     * The item's publisher name.
     */
    @ColumnInfo(name = "publisher_name")
    val publisherName: String?,

    /**
     * The item's domain name.
     */
    @ColumnInfo(name = "domain_name")
    val domainName: String?,

    /**
     * The item's type.
     */
    @ColumnInfo(name = "item_type")
    val type: String
) {

    companion object {

        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<ViewHistoryEntity>() {

            // This compares the id, so reloaded instances of the same row count as the same item.
            override fun areItemsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity) = oldItem.id == newItem.id

            // The data class equality compares every field, including validItem.
            override fun areContentsTheSame(oldItem: ViewHistoryEntity, newItem: ViewHistoryEntity) = oldItem == newItem
        }

        /**
         * Returns null when the item can't be converted or isn't a gallery, topic or media item.
         */
        fun fromFeedItem(feedItem: FeedItem) = feedItem.toValidItem(false)?.run {
            // Only gallery, topic and media items are kept in the history.
            if (this is ArticleItem || this is TopicItem || this is MediaItem) {
                // title and publisherName use the same helpers as Migration1To2, so new and
                // migrated rows agree.
                ViewHistoryEntity(
                        id = id,
                        timeViewedSeconds = System.currentTimeMillis() / 1000,
                        validItem = this,
                        title = ViewHistoryHelper.getItemIdentifier(this),
                        publisherName = sourceName,
                        domainName = legacyItem.sourceDomain,
                        type = type
                )
            } else {
                null
            }
        }
    }

    override fun toString() = "ViewHistoryEntity(id=$id, timeViewedSeconds=$timeViewedSeconds, validItem=$validItem, title=$title, " +
            "publisherName=$publisherName, domainName=$domainName, type=$type)"
}
