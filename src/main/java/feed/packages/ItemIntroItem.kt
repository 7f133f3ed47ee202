/*
 * Wraps a status feed item for the item-intro view type, copying its title and section-link fields
 * into nullable properties.
 */
package feed.packages

import com.flipboard.data.models.ValidSectionLink
import com.flipboard.data.models.StatusFeedItem
import flipboard.model.FeedItem

internal class ItemIntroItem(item: StatusFeedItem<FeedItem>) :
    GatewayItem<StatusFeedItem<FeedItem>>(ViewType.ITEM_INTRO, item, false) {
    val title: String? = item.title
    /**
     * Both section fields are null when the item has no section link.
     */
    val sectionTitle: String? = item.sectionLink?.title
    val sectionSubtitle: String? = item.sectionLink?.description
    val sectionLink: ValidSectionLink? = item.sectionLink
}
