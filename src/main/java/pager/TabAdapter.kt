package pager

import androidx.viewpager.widget.PagerAdapter

/**
 * A pager adapter whose pages are shown as tabs (flipboard.gui.tabs.SlidingTabLayout): each page
 * has a title, and may have an icon (image tabs) and a notification count (a dot on its tab).
 */
abstract class TabAdapter : PagerAdapter() {
    /** The tab's text, also its content description. */
    abstract fun getTitle(position: Int): CharSequence?

    /** The tab's icon when tabs are shown as images; 0 for none. */
    open fun getIcon(position: Int): Int = 0

    /** Unread notifications for the page; a tab with any shows a dot. */
    open fun getNotificationCount(position: Int): Int = 0

    override fun getPageTitle(position: Int): CharSequence? = getTitle(position)
}
