/*
 * Wraps a list of feed items as one home carousel cover item. It keeps the list as passed in for
 * getItems, and builds a separate list wrapped in PackageItemInfo and sorted so the largest images
 * come first. A companion check decides which item kinds can go into a carousel. A mutable flag
 * backs the Checkable methods.
 */
package feed.packages

import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.ArticleItem
import com.flipboard.data.models.BasicItem
import com.flipboard.data.models.GalleryItem
import com.flipboard.data.models.MediaItem
import com.flipboard.data.models.ItemWrapper
import com.flipboard.data.models.StatusFeedItem
import com.flipboard.data.models.TopicItem
import flipboard.model.FeedItem

/** Item for the home carousel cover. */
class CarouselCoverItem(private val itemList: List<ValidItem<FeedItem>>) :
        PackageItem(
                ViewType.ITEM_HOME_CAROUSEL_COVER,
                true, false, false),
        FeedHeaderMarker, ItemListProvider, Checkable {
    /**
     * Built once at construction. Items without an image count as area zero and sort last, and the
     * stable sort keeps equal areas in input order.
     */
    val carouselItems = itemList.map { PackageItemInfo(it) }
            .sortedWith(CarouselItemComparator())

    companion object CarouselChecker {
        fun isCarouselEligible(item: ValidItem<FeedItem>):
                Boolean {
            return item is GalleryItem || item is ArticleItem ||
                    item is MediaItem || item is BasicItem ||
                    item is ItemWrapper || item is StatusFeedItem<*> || item is TopicItem
        }
    }

    /** Orders items by image area, largest first. */
    class CarouselItemComparator : Comparator<PackageItemInfo> {
        override fun compare(first: PackageItemInfo, second: PackageItemInfo): Int {
            val secondSize = (second.image?.let { it.originalWidth * it.originalHeight }) ?: 0
            val firstSize = (first.image?.let { it.originalWidth * it.originalHeight }) ?: 0
            // Comparing second to first puts larger areas first, e.g. 100x50 (5000) sorts before
            // 40x40 (1600).
            return secondSize.compareTo(firstSize)
        }
    }

    private var checked = false

    override fun setChecked(checked: Boolean) {
        this.checked = checked
    }

    override fun isChecked(): Boolean = checked

    override fun getItems(): List<ValidItem<FeedItem>> {
        return itemList
    }


}
