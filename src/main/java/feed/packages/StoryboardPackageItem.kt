/*
 * Wraps a TopicItem as a storyboard gateway item of view type ITEM_SECTION_STORYBOARD. It resolves
 * the FeedItem and tile image that StoryboardItemViewHolder.bind displays.
 */
package feed.packages

import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.TopicItem
import ads.withTopicHeading
import flipboard.model.FeedItem
import flipboard.model.Image

class StoryboardPackageItem(
    item: TopicItem<FeedItem>,
    isInGroup: Boolean
) : GatewayItem<TopicItem<FeedItem>>(
    ViewType.ITEM_SECTION_STORYBOARD, item, isInGroup, false
) {

    private val image: ValidImage? = item.image
    /**
     * Only items whose content type is "topic" get the topic heading applied to their title.
     */
    private val title: CharSequence? = if (item.contentType == "topic") {
        item.title?.withTopicHeading()
    } else {
        item.title
    }
    private val id: String? = item.id
    private val sectionImage: ValidImage? = item.sectionImage
    /**
     * When the legacy item refers to another item, that target is displayed, but tileImage still
     * comes from the wrapper's section.
     */
    val contentItem: FeedItem = item.legacyItem.refersTo ?: item.legacyItem
    val tileImage: Image? = item.legacyItem.section?.tileImage
}
