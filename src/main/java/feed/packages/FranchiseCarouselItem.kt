package feed.packages

import feed.packages.PackageAdapter.Item.ViewType
import links.FeedElementResponse
import links.AudioItem
import flipboard.model.FeedItem

class FranchiseCarouselItem(franchiseItem: FeedElementResponse<FeedItem>, private val items: List<AudioItem<FeedItem>>) : PackageItem(ViewType.FRANCHISE_CAROUSEL, isFullBleed = false, isAnimated = true, hasStableId = true), ItemListProvider {
    /**
     * Null when the header item has no customizer or no customizations.
     */
    val text = franchiseItem.getHeaderItem().getContent().customizer?.customizations?.text
    val title = franchiseItem.getHeaderItem().getContent().customizer?.customizations?.title
    override fun getItems(): List<AudioItem<FeedItem>> {
        return items
    }
}
