package flipboard.service

import flipboard.model.FeedItem

/** The id of the service an item comes from ("flipboard", "mastodon", "twitter", ...). */
object ServiceIds {
    @JvmStatic
    fun of(item: FeedItem): String? = item.service
}
