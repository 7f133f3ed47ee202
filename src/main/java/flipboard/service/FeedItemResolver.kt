package flipboard.service

import flipboard.model.FeedItem

/** Finds the item a feed entry stands for. */
object FeedItemResolver {

    /**
     * An activity item (a like or an add shown in a feed) stands for the item it refers to, null
     * when it refers to none; any other item, and null, stand for themselves.
     */
    @JvmStatic
    fun resolve(item: FeedItem?): FeedItem? =
        if (item != null && item.isActivityItem) item.refersTo else item
}
