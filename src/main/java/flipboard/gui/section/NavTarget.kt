package flipboard.gui.section

import flipboard.model.FeedItem

/** Where SectionActions.navigateTo goes. */
sealed class NavTarget {
    /** An item: its own page when [openItem], else the section it links to. */
    class Item(val item: FeedItem, val openItem: Boolean = false) : NavTarget()
}
