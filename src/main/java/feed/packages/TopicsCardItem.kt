/*
 * Wraps a franchise element for the recommended-topics card and exposes only that element through
 * a getter.
 */
package feed.packages

import com.flipboard.data.models.FeedElementResponse
import flipboard.model.FeedItem

class TopicsCardItem(private val franchiseItem: FeedElementResponse<FeedItem>, private val sectionItems: List<SectionItem>) : PackageItem(ViewType.RECOMMENDED_TOPICS_CARD, true, true, true) {
    fun getFranchiseItem() = franchiseItem

}
