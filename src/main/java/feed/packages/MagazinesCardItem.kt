/*
 * Carries the franchise element and its section items for the recommended-magazines card and hands
 * both back unchanged through getters.
 */
package feed.packages

import com.flipboard.data.models.FeedElementResponse
import flipboard.model.FeedItem

class MagazinesCardItem(private val franchiseItem: FeedElementResponse<FeedItem>, private val sectionItems: List<SectionItem>) : PackageItem(ViewType.RECOMMENDED_MAGAZINES_CARD, true, true, true) {
    fun getFranchiseItem() = franchiseItem

    fun getSectionItems() = sectionItems
}
