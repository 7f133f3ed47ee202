package feed.packages

import feed.packages.PackageAdapter.Item.ViewType
import links.FeedElementResponse
import flipboard.model.FeedItem

/**
 * Full-bleed card holding a franchise item and its section items.
 */
class MagazinesCardItem(private val franchiseItem: FeedElementResponse<FeedItem>, private val sectionItems: List<SectionItem>) : PackageItem(ViewType.RECOMMENDED_MAGAZINES_CARD, isFullBleed = true, isAnimated = true, hasStableId = true) {
    fun getFranchiseItem() = franchiseItem

    fun getSectionItems() = sectionItems
}
