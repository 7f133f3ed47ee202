/*
 * Wraps a video MediaItem as a gateway item, picks a small or medium video view type from the
 * requested size, and exposes the image, caption, quality flag, section link and display name for
 * binding.
 */
package feed.packages

import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.MediaItem
import util.toDisplayText
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

class VideoPackageItem(item: MediaItem<FeedItem>, size: ValidItem.ItemSize, isInGroup: Boolean) : GatewayItem<MediaItem<FeedItem>>(videoTypeFor(size), item, isInGroup, false) {

    companion object {
        /**
         * Undefined is first replaced by defaultSize; for example Large maps to ITEM_VIDEO_MEDIUM
         * and Small to ITEM_VIDEO_SMALL. Only a size still Undefined reaches the throwing branch.
         */
        private fun videoTypeFor(size: ValidItem.ItemSize): ViewType {
            val localSize = if (size === ValidItem.ItemSize.Undefined) defaultSize else size
            return when (localSize) {
                ValidItem.ItemSize.Small -> ViewType.ITEM_VIDEO_SMALL
                ValidItem.ItemSize.Medium,
                ValidItem.ItemSize.Large,
                ValidItem.ItemSize.FullPage,
                -> ViewType.ITEM_VIDEO_MEDIUM
                else -> throw IllegalStateException("Undefined size not handled!")
            }
        }
    }

    /**
     * Null, not an empty list, when the image is missing or unusable.
     */
    val images = item.image?.takeUnless { it.isUnusable }?.let { listOf(it) }
    val caption = item.caption
    /**
     * True only for an exact, case-sensitive match with "high".
     */
    val isHighQuality = item.quality == "high"
    val sectionLink: ValidSectionLink? = item.sectionLink

    // Falls back to the item's own name when the section link gives no text
    val displayName = sectionLink?.title?.toDisplayText() ?: item.sourceName?.toDisplayText()
}
