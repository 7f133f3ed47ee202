package feed.packages

import feed.packages.PackageAdapter.Companion.ViewType
import flipboard.model.FeedItem
import items.AudioItem

/**
 * Base for package items wrapping one feed item. Dividers are always shown, and the item is
 * expandable exactly when it is in a group.
 */
abstract class GatewayItem<out T : AudioItem<FeedItem>>(
    type: ViewType,
    val item: T,
    private val isInGroup: Boolean,
    isFullPageItem: Boolean = false

) : PackageItem(type, isFullPageItem, true, true),
    ExpandableItem,
    Selectable {

    override fun isExpandable() = isInGroup

    override var selected = false
}
