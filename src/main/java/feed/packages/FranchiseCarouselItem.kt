/*
 * Holds a franchise carousel's title and text, taken from the header item's customizations, along
 * with the list of section-link items it returns as an ItemListProvider.
 */
package feed.packages

import com.flipboard.data.models.FeedElementResponse
import com.flipboard.data.models.ValidItem
import flipboard.model.FeedItem

class FranchiseCarouselItem(franchiseItem: FeedElementResponse<FeedItem>, private val items: List<ValidItem<FeedItem>>) : PackageItem(ViewType.FRANCHISE_CAROUSEL, false, true, true), ItemListProvider {
    /**
     * Both this and title stay null when the header item has no customizer or no customizations.
     */
    val text = franchiseItem.getHeaderItem().legacyItem.customizer?.customizations?.text
    val title = franchiseItem.getHeaderItem().legacyItem.customizer?.customizations?.title
    override fun getItems(): List<ValidItem<FeedItem>> {
        return items
    }
}
