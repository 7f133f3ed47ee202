/*
 * Section gateway item that exposes the topic item's image, title, author and avatar for display,
 * with topic feeds titled in topic heading form.
 */
package feed.packages

import ads.withTopicHeading
import flipboard.model.FeedItem
import com.flipboard.data.models.TopicItem

class SectionItem(
    item: TopicItem<FeedItem>,
    isInGroup: Boolean

) : GatewayItem<TopicItem<FeedItem>>(ViewType.ITEM_SECTION, item, isInGroup) {

    val image = item.image

    val title =
        if (item.feedType == "topic")
            /**
             * Only feeds typed "topic" get the heading form, and a null title stays null.
             */
            item.title?.withTopicHeading()
        else item.title

    val byline = item.author

    val avatar = item.avatarImage

    private val sectionLink = item.sectionLink

    private val sectionLinkTitle = sectionLink.title

    private val count = item.count

    override var isBrandSafetyOk = false
}
