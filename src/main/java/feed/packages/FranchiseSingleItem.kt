/*
 * Single franchise gateway row that keeps the franchise title and the gateway topic item; it is
 * never expandable because it is built with isInGroup false.
 */
package feed.packages

import flipboard.model.FeedItem
import com.flipboard.data.models.TopicItem
import com.flipboard.data.models.FeedElementResponse

class FranchiseSingleItem(
        franchiseItem: FeedElementResponse<FeedItem>,
        val gatewayItem: TopicItem<FeedItem>
) :
        GatewayItem<FeedElementResponse<FeedItem>>(ViewType.FRANCHISE_SINGLE, franchiseItem, isInGroup = false) {
    val franchiseTitle = franchiseItem.title
}
