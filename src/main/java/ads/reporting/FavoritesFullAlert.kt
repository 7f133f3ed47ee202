/*
 * Shows the alert raised when favorites are full. The message is formatted with the section title.
 * The primary action opens the favorites reorder sheet. The secondary action is labelled "not now"
 * and has no handler attached here.
 */
package ads.reporting

import utils.formatWith
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActionDialogBuilder
import flipboard.gui.board.FavoritesReorderSheet
import flipboard.toolbox.usage.UsageEvent

/**
 * Shows the favorites limit reached dialog with an "Edit home" button
 * that opens the reorder sheet.
 */
fun showFavoritesFullDialog(
    activity: FlipboardActivity,
    sectionTitle: String?,
    itemRemovedDismiss: (() -> Unit)?
) {
    val title = activity.getString(R.string.favorites_full_alert_title)
    val message = activity.getString(R.string.favorites_full_alert_message_format).formatWith(sectionTitle)

    val builder = ActionDialogBuilder.create(activity, title, message)
    builder.setPrimaryAction(R.string.favorites_full_edit_home_button_title) {
        launchEditHome(activity, itemRemovedDismiss)
    }
    builder.setSecondaryAction(R.string.not_now_button)
    builder.show()
}

/**
 * The dismiss callback is passed through to the reorder sheet untouched, and the sheet is tagged
 * with the favorites_full method value.
 */
private fun launchEditHome(activity: FlipboardActivity, itemRemovedDismiss: (() -> Unit)?) {
    activity.apply {
        val sheet = FavoritesReorderSheet(
            activity, UsageEvent.MethodEventData.favorites_full, itemRemovedDismiss
        )
        sheet.show()
    }
}
