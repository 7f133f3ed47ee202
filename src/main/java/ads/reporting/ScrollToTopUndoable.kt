package ads.reporting

import android.os.Bundle
import android.view.View
import ads.UserCommsManager
import ads.getActivity
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.AppSettings
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * An interface for a page that supports "Scroll to Top" functionality
 */
interface ScrollToTopUndoable {

    /**
     * Determines whether or not returning to the top is possible
     */
    val canReturnToTop: Boolean

    /**
     * Returns the Section represented by the page
     */
    val section: Section?

    /**
     * True while the page shows its top (nothing to go back to)
     */
    val isUndoShowing: Boolean

    /**
     * Returns the FeedItems represented by the page
     */
    val items: List<FeedItem>?

    /**
     * Scrolls the item list to the given position
     */
    fun scrollToPosition(scrollTo: Int)

    /**
     * Marks the ScrollToTopUndoable as active or inactive
     */
    fun setActive(active: Boolean, fromActivityLifecycle: Boolean)

    /**
     * Dismisses the snackbar shown after returning to the top
     */
    fun dismissUndo()

    /**
     * Returns to the top of the feed, optionally showing the "Continue Where You Left Off" snackbar
     *
     * True by default
     */
    fun returnToTopOfFeed(showUndoSnackbar: Boolean = true)

    fun onCreate(savedState: Bundle?)

    /**
     * Returns the saved instance state
     */
    val savedState: Bundle?

    fun onDestroy()

    /**
     * Offers to scroll back to the given position once it reaches the configured threshold
     */
    fun showUndoSnackbar(view: View, undoPosition: Int): Snackbar? {
        // Below the configured threshold nothing is shown and null is returned.
        if (undoPosition >= AppSettings.getConfig().undoScrollToTopThreshold) {
            // When the user comms API is disabled, the snackbar is built here and returned.
            // Otherwise the user comm is shown and null is returned.
            if (AppSettings.getConfig().disableUserCommsApi) {
                // Fallback used while the user comms API is disabled
                val undoClicked = booleanArrayOf(false)
                // This is the start time for time_spent, measured in milliseconds up to dismissal.
                val eventValue = System.currentTimeMillis()

                // The duration is 3500 ms.
                val snackbar = Snackbar.make(view, R.string.undo_scroll_to_top_toast_message,
                        3500
                )
                        .addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                            override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                                super.onDismissed(transientBottomBar, event)

                                val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                                exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                                exitEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                                exitEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")

                                // The target id is marked accept only if Continue was tapped;
                                // otherwise it stays unset.
                                if (undoClicked[0]) {
                                    exitEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
                                }

                                exitEvent.set(UsageEvent.CommonEventData.time_spent, (System.currentTimeMillis() - eventValue))
                                exitEvent.submit()
                            }
                        })

                snackbar.setAction(R.string.continue_button) {
                    // The flag is set before the snackbar is closed so that the exit event sees
                    // the acceptance.
                    undoClicked[0] = true
                    scrollToPosition(undoPosition)
                    snackbar.dismiss()
                }

                snackbar.show()

                // The enter event is submitted only after the snackbar call, so enter and exit
                // stay paired for this fallback.
                val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                enterEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                enterEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                enterEvent.submit()

                return snackbar
            }

            // The same item type is used here, so the offer is keyed the same way whichever path
            // runs.
            UserCommsManager.showUserComm(view.getActivity(), "continue_where_you_left_off_snackbar",
                    onAction = { _, _ -> scrollToPosition(undoPosition) }
            )
        }

        return null
    }
}
