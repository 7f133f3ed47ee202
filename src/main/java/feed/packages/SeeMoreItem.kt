package feed.packages

import feed.packages.PackageAdapter.Companion.ViewType
import flipboard.model.FeedItem
import items.FeedElementResponse

/**
 * "See more" entry that links to the franchise's section.
 */
class SeeMoreItem(val franchiseItem: FeedElementResponse<FeedItem>) :
        PackageItem(ViewType.SEE_MORE, isFullPageItem = false, showDividerTop = true, showDividerBottom = true),
        ExpandableItem,
        BrandSafetyAware {

    /**
     * Always true. isExpandable reads alwaysShown at call time, after construction has set it.
     */
    override fun isExpandable() = alwaysShown

    override var selected = false

    private val alwaysShown = true
}
