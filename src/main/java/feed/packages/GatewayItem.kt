/*
 * Base for gateway package items wrapping a valid item; isExpandable follows whether the item sits
 * in a group, and brand safety starts false.
 */
package feed.packages

import flipboard.model.FeedItem
import com.flipboard.data.models.ValidItem

abstract class GatewayItem<out T : ValidItem<FeedItem>>(
    type: ViewType,
    val item: T,
    val isInGroup: Boolean,
    isFullPageItem: Boolean = false

) : PackageItem(type, isFullPageItem, true, true),
    ExpandableItem,
    AdPlacementItem {

    override val isExpandable get() = isInGroup

    override var isBrandSafetyOk = false
}
