/*
 * Full feed header data plus flags for the author follow button and hiding brackets.
 */
package feed.packages

import com.flipboard.data.models.CoverItem
import flipboard.model.FeedItem

class FeedHeaderItem(coverItem: CoverItem<FeedItem>, val isShowAuthorFollowButton: Boolean, val isHideBrackets: Boolean) : PackageHeaderData(ViewType.FEED_HEADER_PACKAGE, coverItem)
