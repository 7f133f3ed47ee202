/*
 * Builds a generic post entry from an article, gallery, media or basic item, throwing for any
 * other type. Images are resolved first, a size is derived from them, and that size picks one of
 * four post view types; title, excerpt, section link and domain come from the concrete item.
 */
package feed.packages

import com.flipboard.data.models.ArticleItem
import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.BasicItem
import com.flipboard.data.models.GalleryItem
import com.flipboard.data.models.MediaItem
import common.extractDomain
import util.nullIfEmpty
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem

/**
 * Default arguments are evaluated in order, so images are resolved before resolvedSize reads the
 * first of them; only a FullPage size sets the superclass's last flag.
 */
class GenericItem(
    item: ValidItem<FeedItem>,
    size: ValidItem.ItemSize,
    val number: Int?,
    isInGroup: Boolean,
    parentWidth: Int,
    parentHeight: Int,
    val images: List<ValidImage>? = resolveImages(item),
    resolvedSize: ValidItem.ItemSize = resolveItemSize(item, images?.firstOrNull(), size, parentWidth, parentHeight)
) : GatewayItem<ValidItem<FeedItem>>(viewTypeFor(resolvedSize), item, isInGroup, resolvedSize == ValidItem.ItemSize.FullPage) {
    companion object GenericItemHelper {
        private fun resolveImages(item: ValidItem<FeedItem>): List<ValidImage>? {
            // Galleries and basic items give at most three images, articles their one image, and
            // media items their image unless it is unusable; a basic item may yield an empty list
            // rather than null.
            fun pickImages(item: ValidItem<FeedItem>): List<ValidImage>? = when (item) {
                is GalleryItem -> item.images?.take(3)?.nullIfEmpty()
                is ArticleItem -> item.image?.let { listOf(it) }
                is MediaItem -> item.image?.takeIf { !it.isUnusable }?.let { listOf(it) }
                is BasicItem -> item.images.take(3)
                else -> throw IllegalStateException("Invalid item type for ${GenericItem::class.java.simpleName}")
            }

            return pickImages(item)
        }

        fun viewTypeFor(size: ValidItem.ItemSize) = when (size) {
            ValidItem.ItemSize.Small -> ViewType.ITEM_POST_SMALL
            ValidItem.ItemSize.Medium -> ViewType.ITEM_POST_MEDIUM
            ValidItem.ItemSize.Large -> ViewType.ITEM_POST_LARGE
            ValidItem.ItemSize.FullPage -> ViewType.ITEM_POST_FULL_PAGE
            else -> throw IllegalStateException("Undefined size not handled!")
        }
    }

    /**
     * Articles join title and subtitle with a dash, e.g. title Foo and subtitle Bar give Foo -
     * Bar, while a null subtitle leaves just Foo.
     */
    val title = when (item) {
        is GalleryItem -> item.title
        is ArticleItem -> listOfNotNull(item.title, item.subtitle).joinToString(" - ")
        is MediaItem -> item.title
        is BasicItem -> item.title
        else -> throw IllegalStateException("Invalid item type for ${GenericItem::class.java.simpleName}")
    }
    /**
     * Holds the item's excerpt, not a name; media items have none.
     */
    val author = when (item) {
        is GalleryItem -> item.excerpt
        is ArticleItem -> item.excerpt
        is MediaItem -> null
        is BasicItem -> item.excerpt
        else -> throw IllegalStateException("Invalid item type for ${GenericItem::class.java.simpleName}")
    }
    val highPriority = item.priority == "high"
    val sectionLink = when (item) {
        is GalleryItem -> item.sectionLink
        is ArticleItem -> item.sectionLink
        is MediaItem -> item.sectionLink
        is BasicItem -> item.sectionLink
        else -> throw IllegalStateException("Invalid item type for ${GenericItem::class.java.simpleName}")
    }
    /**
     * Prefers the section link's domain, falling back to the item's own URL.
     */
    val domain = sectionLink?.url?.extractDomain() ?: item.url?.extractDomain()

    private var selected: Boolean = false

    fun setSelected(selected: Boolean) {
        this.selected = selected
    }

    fun isSelected(): Boolean {
        return selected
    }
}
