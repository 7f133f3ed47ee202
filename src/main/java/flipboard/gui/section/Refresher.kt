package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Puts items that arrive for [section] while it is read (fresh items of a refresh) on a page of
 * their own right after the page being read, through [insertPage]; each item once, until [reset]
 * (a new load of the section starts over).
 */
class Refresher(
    val section: Section,
    private val insertPage: (FeedItem) -> Unit,
) {
    private val insertedIds = HashSet<String>()

    /** Shows [item] on a new page after the current one, unless it was shown so since the last [reset]. */
    @Synchronized
    fun onNewItem(item: FeedItem) {
        val id = item.id
        if (id == null || insertedIds.add(id)) {
            insertPage(item)
        }
    }

    /** Forgets the items put on pages so far. */
    @Synchronized
    fun reset() {
        insertedIds.clear()
    }
}
