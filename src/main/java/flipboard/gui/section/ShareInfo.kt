package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

/** What a share acts on: an item or a whole section. [position] is the item's place in the feed, -1 when none. */
sealed class ShareInfo(val position: Int) {
    /** [showSheet] shows the share sheet rather than sharing at once. */
    class Item(val item: FeedItem, position: Int = -1, val showSheet: Boolean = true) : ShareInfo(position)

    class SectionShare(val section: Section, position: Int = -1) : ShareInfo(position)
}
