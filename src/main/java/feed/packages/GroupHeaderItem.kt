package feed.packages

import content.FeedElementResponse
import flipboard.model.FeedItem

class GroupHeaderItem(val franchiseItem: FeedElementResponse<FeedItem>) : PackageItem(SectionFeedAdapter.ViewTypes.ViewType.GROUP_HEADER, false, true, false) {
    val name = franchiseItem.title
    /**
     * Each run of line breaks becomes one space, e.g. "a\n\nb" becomes "a b".
     */
    val description = franchiseItem.description?.replace(Regex("\\R+"), " ")
    private val link = franchiseItem.sectionLink
}
