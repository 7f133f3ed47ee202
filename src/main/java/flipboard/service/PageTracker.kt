package flipboard.service

import ads.ItemListUtils
import flipboard.gui.section.Group

/**
 * Where the reader is in the flipped section shown last: its page and how many pages it has,
 * kept for crash reports (as a breadcrumb each time the pages change).
 */
object PageTracker {
    /** The page shown when the pages last changed. */
    @Volatile
    var currentPage: Int = 0
        private set

    /** How many pages there were then. */
    @Volatile
    var pageCount: Int = 0
        private set

    @JvmStatic
    fun onPagesUpdated(currentPage: Int, groups: List<Group>) {
        this.currentPage = currentPage
        pageCount = groups.size
        ItemListUtils.leaveBreadcrumb("Pages updated: page $currentPage of ${groups.size}")
    }
}
