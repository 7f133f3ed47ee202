package feed.packages

import feed.packages.PackageAdapter.Companion.ViewType
import flipboard.model.FeedItem
import items.AudioItem
import items.FeedElementResponse

/**
 * Franchise shown as a single gateway tile. It is never grouped, so isExpandable is false.
 */
class FranchiseSingleItem(
        franchiseItem: FeedElementResponse<FeedItem>,
        val gatewayItem: AudioItem<FeedItem>
) :
        GatewayItem<FeedElementResponse<FeedItem>>(ViewType.FRANCHISE_SINGLE, franchiseItem, isInGroup = false) {
    /**
     * The title is read once, at construction.
     */
    val franchiseTitle = franchiseItem.title
}
