package feed.packages

import ads.FullBleedChecker
import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import com.flipboard.data.models.ValidItem

/**
 * Returns the size for [item] (and optional [image]) within the parent dimensions.
 *
 * If [size] is [ValidItem.ItemSize.Undefined], the size is computed via
 * [FullBleedChecker] or [defaultSize]. Otherwise [size] is returned as-is.
 */
fun resolveItemSize(item: ValidItem<FeedItem>, image: ValidImage?, size: ValidItem.ItemSize, parentWidth: Int, parentHeight: Int): ValidItem.ItemSize {
    return computeItemSize(item, image, size, parentWidth, parentHeight)
}
/** Returns the number of feed items (or 1 for [GatewayItem]) in this package item. */
fun PackageItem.countItems(): Int = when (this) {
    is ItemListProvider -> getItems().size
    is GatewayItem<*> -> 1
    else -> 0
}

/** Returns the total number of feed items across all package items in the collection. */
fun Collection<PackageItem>.totalCount(): Int = sumOf { it.countItems() }

/**
 * Invokes [action] for the items of this package item.
 *
 * For [ItemListProvider], at most [maxItems] of its items; for [GatewayItem], its single item;
 * for [StoryboardAdPackageItem], its feed item if it converts to a valid item; for other types, no items.
 */
fun PackageItem.forEachItem(maxItems: Int, action: (ValidItem<FeedItem>) -> Unit) {
    when (this) {
        is ItemListProvider -> {
            // Kotlin's take throws on a negative maxItems; zero invokes nothing, and lists shorter
            // than maxItems are passed whole.
            for (item in getItems().take(maxItems)) {
                action(item)
            }
        }
        is GatewayItem<*> -> action(item)
        is StoryboardAdPackageItem -> {
            // A sponsored item that does not convert to a valid item is skipped silently, so it
            // contributes no call at all.
            val validItem = item.toValidItem()
            if (validItem != null) {
                action(validItem)
            }
        }
        else -> { /* no items */ }
    }
}

/**
 * Computes the size hint for a feed item at the given parent dimensions.
 *
 * If [size] is [ValidItem.ItemSize.Undefined], falls back to [FullBleedChecker] or
 * [defaultSize]; otherwise returns [size] unchanged.
 */
private fun computeItemSize(item: ValidItem<FeedItem>, image: ValidImage?, size: ValidItem.ItemSize, parentWidth: Int, parentHeight: Int): ValidItem.ItemSize {
    return when (size) {
        // Only Undefined gets a computed size; any explicit size the caller passes always wins.
        ValidItem.ItemSize.Undefined -> if (FullBleedChecker.isFullBleed(item, image, parentWidth, parentHeight)) {
            ValidItem.ItemSize.FullPage
        } else {
            defaultSize
        }
        else -> size
    }
}

/** Collects all line-level [FeedItem]s from this collection of [PackageItem]s. */
fun Collection<PackageItem>.collectFeedItems(): List<FeedItem> {
    val result = ArrayList<FeedItem>()
    for (item in this) {
        // Unlike countItems, header and franchise carousel entries are included here, and carousel
        // items are not capped; other types add nothing.
        when (item) {
            is ItemListProvider -> result.addAll(item.getItems().map { it.legacyItem })
            is GatewayItem<*> -> result.add(item.item.legacyItem)
            is PackageHeaderData -> result.add(item.headerItem.legacyItem)
            is FranchiseCarouselItem -> item.getItems().forEach { result.add(it.legacyItem) }
            else -> {}
        }
    }
    return result
}
