package utils

import flipboard.gui.section.Group
import flipboard.model.FeedItem

/** The items that are on none of [groups]' pages. */
fun Sequence<FeedItem>.excludingItemsIn(groups: List<Group>): Sequence<FeedItem> {
    val grouped = groups.flatMapTo(HashSet()) { it.items }
    return filter { it !in grouped }
}
