/*
 * Base of all package items, holding the view type and whether the item fills a page and may show
 * top and bottom dividers.
 */
package feed.packages

sealed class PackageItem(
    viewType: ViewType,
    isFullPage: Boolean,
    allowShowTopDivider: Boolean,
    allowShowBottomDivider: Boolean
) {
    val viewType: ViewType
    val fullPage: Boolean
    val isTopDividerAllowed: Boolean
    val isBottomDividerAllowed: Boolean

    init {
        this.viewType = viewType
        fullPage = isFullPage
        isTopDividerAllowed = allowShowTopDivider
        isBottomDividerAllowed = allowShowBottomDivider
    }
}
