package flipboard.service

import flipboard.model.FeedItem

/** Finds what an item stands for. */
object FeedItemResolver {
    /** The item [item] points at (an activity item, e.g. a like, points at the item liked); null when it points at none. */
    @JvmStatic
    fun resolve(item: FeedItem): FeedItem? = item.refersTo
}
