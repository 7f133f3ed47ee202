package ads

import flipboard.model.FeedItem

/**
 * Why an item is in a feed, as its social context says: someone the user follows flipped
 * ([isPersonFollow]) or liked ([isPersonFollowLike]) it.
 */

/** [item] came to the feed through someone the user follows (it carries the items that brought it). */
fun isFromSocialFollow(item: FeedItem): Boolean = item.hasReferredByItems()

/** Someone the user follows flipped the item into a magazine. */
val FeedItem.isPersonFollow: Boolean
    get() = hasReferredByItems() && primaryItem.isAttributionAdd

/** Someone the user follows liked the item. */
val FeedItem.isPersonFollowLike: Boolean
    get() = hasReferredByItems() && primaryItem.isAttributionLike

/**
 * The text with a "#" put before [title] where it appears in it (a topic named in a reason); the
 * text as it is when [title] is absent from it.
 */
fun CharSequence.insertHashBefore(title: String?): CharSequence {
    if (title.isNullOrEmpty()) return this
    val index = indexOf(title)
    if (index < 0) return this
    return StringBuilder(this).insert(index, '#')
}
