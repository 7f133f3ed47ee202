/*
 * Group header data from a franchise element, with name from its title and description.
 */
package feed.packages

import com.flipboard.data.models.FeedElementResponse
import flipboard.model.FeedItem

class GroupHeaderItem(val franchiseItem: FeedElementResponse<FeedItem>) : PackageItem(ViewType.GROUP_HEADER, false, true, false) {
    val name = franchiseItem.title
    /**
     * Each run of line breaks becomes one space.
     */
    val description = franchiseItem.description?.replace(Regex("\\R+"), " ")
    private val link = franchiseItem.sectionLink
}
