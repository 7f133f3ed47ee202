package feed.packages

import feed.packages.PackageAdapter.Item.ViewType
import links.FeedElementResponse
import flipboard.model.FeedItem

/**
 * Full-bleed card built from a franchise item and its section items.
 */
class TopicsCardItem(private val franchiseItem: FeedElementResponse<FeedItem>, private val sectionItems: List<SectionItem>) : PackageItem(ViewType.RECOMMENDED_TOPICS_CARD, isFullBleed = true, isAnimated = true, hasStableId = true) {
    fun getFranchiseItem() = franchiseItem

}
