/*
 * Completes a pin or unpin request. On success it flips the item's pinned flag, records or clears
 * the section's pinned item id to match the new flag, and shows a toast for the new state. On
 * failure it only shows an error toast, leaving the flag and the section unchanged.
 */
package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.service.User
import ui.ViewUtils

class PinToggleCallback(private val feedItem: FeedItem, private val section: Section, private val activity: FlipboardActivity) : User.RequestCallback {
    override fun onSuccess() {
        feedItem.pinned = !feedItem.pinned
        if (feedItem.pinned) {
            section.setPinnedItemId(feedItem.id)
        } else {
            section.clearPinnedItemId()
        }
        ViewUtils.showToast(activity, if (feedItem.pinned) R.string.item_pin_message_success else R.string.item_unpin_message_success)
    }

    override fun onFailure() {
        ViewUtils.showToast(activity, R.string.something_wrong_error_message)
    }
}
