package feed.packages

import com.flipboard.data.models.CoverItem
import flipboard.model.FeedItem

/**
 * The header of a section that shows its cover as a greeting (the Today tab): the greeting over
 * the cover's description.
 */
class SectionCoverPackageItem(coverItem: CoverItem<FeedItem>) :
    PackageHeaderData(ViewType.FEED_HEADER_TODAY, coverItem) {
    val description: String? = coverItem.description
}
