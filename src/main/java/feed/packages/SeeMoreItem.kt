/*
 * See-more row for a franchise; it is always expandable because alwaysShown is a constant true,
 * and brand safety starts false.
 */
package feed.packages

import flipboard.model.FeedItem
import com.flipboard.data.models.FeedElementResponse

class SeeMoreItem(val franchiseItem: FeedElementResponse<FeedItem>) :
        PackageItem(ViewType.SEE_MORE, false, true, true),
        ExpandableItem,
        BrandSafetyAware {

    override val isExpandable get() = alwaysShown

    override var isBrandSafetyOk = false

    private val alwaysShown = true
}
