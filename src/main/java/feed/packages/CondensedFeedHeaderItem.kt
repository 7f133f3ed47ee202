/*
 * Condensed feed header data that also records whether the cover item's legacy item has any
 * verified type set.
 */
package feed.packages

import com.flipboard.data.models.CoverItem
import flipboard.model.FeedItem

class CondensedFeedHeaderItem(coverItem: CoverItem<FeedItem>, val isShowAuthorFollowButton: Boolean) : PackageHeaderData(ViewType.FEED_HEADER_PACKAGE_CONDENSED, coverItem) {
    val isVerified: Boolean = coverItem.legacyItem.verifiedType != null
}
