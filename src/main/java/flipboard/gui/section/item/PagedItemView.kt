package flipboard.gui.section.item

import flipboard.model.SidebarGroup

/** An item view that shows a pagebox of the feed (a module of several items); the page hands it the pagebox. */
interface PagedItemView {
    fun setPagebox(pagebox: SidebarGroup?)
}
