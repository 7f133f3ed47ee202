package flipboard.service

import flipboard.model.FeedItem

/** Finds what an item stands for. */
object FeedItemResolver {
    /**
     * The item [item] is about: the item it points at (an activity item, e.g. a like, points at
     * the item liked), else [item] itself; null for no item.
     */
    @JvmStatic
    fun resolve(item: FeedItem?): FeedItem? = item?.refersTo ?: item
}
