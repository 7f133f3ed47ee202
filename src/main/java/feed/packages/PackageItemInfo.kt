/*
 * Derives display fields for a feed item once, at construction, from the item's runtime model
 * type. Each property picks the image, title, URL or flag from whichever model interface the item
 * implements, and is null or false when none applies. Properties are set in declaration order, so
 * resolveUrl can read sectionLink, which is assigned above url.
 */
package feed.packages

import ads.withTopicHeading
import android.text.format.DateUtils
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import util.toDisplayText
import com.flipboard.data.models.ArticleItem
import com.flipboard.data.models.AttributedItem
import com.flipboard.data.models.AudioItem
import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.BasicItem
import com.flipboard.data.models.GalleryItem
import com.flipboard.data.models.ImageItem
import com.flipboard.data.models.ItemWithFlag
import com.flipboard.data.models.MediaItem
import com.flipboard.data.models.StatusFeedItem
import com.flipboard.data.models.TopicItem
import flipboard.model.FeedItem

/** Display info derived from a feed item. */
class PackageItemInfo(val feedItem: ValidItem<FeedItem>) {
    /**
     * Branches are tried top to bottom, so an item of several types takes the first match.
     * Galleries and basic items take the largest image by original pixel area: 800x600 (480000)
     * beats 1000x400 (400000).
     */
    val image: ValidImage? = when (feedItem) {
        is GalleryItem<*> -> feedItem.images?.maxByOrNull { it.originalWidth * it.originalHeight }
        is ArticleItem<*> -> feedItem.image
        is MediaItem<*> -> feedItem.thumbnail
        is BasicItem<*> -> feedItem.images.maxByOrNull { it.originalWidth * it.originalHeight }
        is ImageItem<*> -> feedItem.image
        is TopicItem<*> -> feedItem.image
        else -> null
    }

    val isVideo = feedItem is MediaItem<*>

    /**
     * formatElapsedTime reads the duration as seconds, e.g. 125 gives "02:05"; non-media items or
     * a null duration give null.
     */
    val durationText = (feedItem as? MediaItem<*>)?.duration?.toLong()?.let {
        DateUtils.formatElapsedTime(it)
    }

    /**
     * Articles join title and subtitle with " - ", skipping nulls: "A" and null give "A", and both
     * null give an empty string, not null.
     */
    val title: CharSequence? = when (feedItem) {
        is GalleryItem<*> -> feedItem.title
        is ArticleItem<*> -> listOfNotNull(feedItem.title, feedItem.subtitle).joinToString(separator = " - ")
        is MediaItem<*> -> feedItem.title
        is AudioItem<*> -> feedItem.title
        is BasicItem<*> -> feedItem.title
        is ImageItem<*> -> feedItem.title
        is StatusFeedItem<*> -> feedItem.title
        is TopicItem<*> -> {
            // Only items whose type is exactly "topic" get the topic heading added to their title.
            if (feedItem.type == "topic") {
                feedItem.title?.withTopicHeading()
            } else {
                feedItem.title
            }
        }
        else -> null
    }

    val sectionLink: ValidSectionLink? = (feedItem as? AttributedItem<*>)?.sectionLink

    val previewImage: ValidImage? = (feedItem as? TopicItem<*>)?.previewImage

    val url: String? = resolveUrl()

    val isHighPriority: Boolean = feedItem.priority == "high"

    /** If `true`, the topic at the current live stream. */
    val isLive = feedItem is TopicItem<*> && feedItem.isLive

    /**
     * Topics and flagged items use their own url; every other item falls back to the section
     * link's title, then the source name, as display text.
     */
    private fun resolveUrl(): String? {
        return if (feedItem is TopicItem<*>) {
            feedItem.url
        } else if (feedItem is ItemWithFlag<*>) {
            feedItem.url
        } else {
            sectionLink?.title?.toDisplayText()
                ?: feedItem.sourceName?.toDisplayText()
        }
    }
}
