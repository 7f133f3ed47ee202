/*
 * Package item for a status post that may embed other content. When that content is present it
 * becomes the gateway's item, and otherwise the status itself does. The companion picks the view
 * type from the content and the size. The status text, section links and a numbered label are
 * copied out for the view holder.
 */
package feed.packages

import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.StatusFeedItem
import com.flipboard.data.models.TopicItem
import flipboard.model.FeedItem
import flipboard.service.AppSettings

class StatusItem(
        val statusItem: StatusFeedItem<FeedItem>,
        contentItem: ValidItem<FeedItem>?,
        size: ValidItem.ItemSize,
        private val number: Int?,
        isInGroup: Boolean) :
        GatewayItem<ValidItem<FeedItem>>(
                ViewTypeResolver.viewTypeFor(size, contentItem),
                contentItem ?: statusItem,
                isInGroup) {

    val embeddedItem = contentItem?.let { PackageItemInfo(it) }
    val statusText = statusItem.text
    /**
     * For example, number 3 gives "3." and a null number gives no label.
     */
    val numberLabel = number?.let { "$it." }
    val sectionLinks = statusItem.sectionLinks

    companion object ViewTypeResolver {
        fun viewTypeFor(size: ValidItem.ItemSize, contentItem: ValidItem<FeedItem>?): ViewType {
            // With notes enabled, compose is chosen only when the content is itself a status whose
            // service is "flipboard". A null content passes the outer test but never the inner
            // one.
            if ((contentItem == null || contentItem is StatusFeedItem<*>) && AppSettings.config().enableVenetiaNotes) {
                if ((contentItem as? StatusFeedItem<*>)?.service == "flipboard") {
                    return ViewType.ITEM_STATUS_COMPOSE
                }
            }

            if (contentItem is TopicItem) {
                return ViewType.ITEM_STATUS_SECTION
            }
            // Undefined falls back to defaultSize. Only Small maps to the small type, and every
            // other size maps to medium.
            return when (if (size == ValidItem.ItemSize.Undefined) defaultSize else size) {
                ValidItem.ItemSize.Small -> ViewType.ITEM_STATUS_SMALL
                else -> ViewType.ITEM_STATUS_MEDIUM
            }
        }
    }
}
