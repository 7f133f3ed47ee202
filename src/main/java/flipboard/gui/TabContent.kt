package flipboard.gui

import android.view.View

/**
 * A page of the bottom navigation: its view, and the calls it gets as it is shown, left or reset.
 * All but [view] do nothing unless a page needs them.
 */
interface TabContent {
    val view: View

    /** The page becomes the one shown; [targetSubTabId] picks a sub-tab where the page has them. */
    fun onEnter(targetSubTabId: String?, navFrom: String?) {}

    /** Another page is shown instead. */
    fun onExit() {}

    /** The page should go back to its initial state (for example its top). */
    fun onReset() {}

    /** The page is removed for good; it lets go of what it holds. */
    fun release() {}
}
