/*
 * Turns user events posted about a feed item into on-screen feedback. As an RxJava Consumer, each
 * event reaching accept goes through handleFeedback, which picks the response by event type.
 * Feedback events show a thank-you message and flagged items show an inappropriate-content notice.
 * Muted items show a dialog whose undo action unmutes the item's source and posts an
 * UNMUTED_SOURCE event back onto the user's event stream.
 */
package flipboard.gui.section

import ads.ItemListUtils
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActionDialogBuilder
import flipboard.service.User
import flipboard.service.User.UserEventType
import io.reactivex.rxjava3.functions.Consumer
import utils.StringFormat

/** Subscribe consumer that shows feedback for user events on an item.  */
internal class FeedbackActionHandler(private val view: View, private val activity: FlipboardActivity, private val user: User) : Consumer<User.UserEvent> {
    override fun accept(event: User.UserEvent) {
        handleFeedback(event)
    }

    fun handleFeedback(event: User.UserEvent) {
        when (event.type) {
            // These three feedback types share one message. Event types not listed here fall into
            // the empty else branch and show nothing.
            UserEventType.DISINTEREST, UserEventType.OFF_TOPIC, UserEventType.REPORT_PAYWALL -> ItemListUtils.showMessage(view, activity, R.string.thank_you_feedback, null)
            UserEventType.FLAGGED_ITEM -> ItemListUtils.showMessage(view, activity, R.string.hidden_item_text_marked_inappropriate, null)
            UserEventType.MUTED_ITEM -> {
                val titleText = StringFormat.format(activity.getString(R.string.source_muted_title_format), event.item.sourceDomain)
                val descriptionText = StringFormat.format(activity.getString(R.string.source_muted_subtitle_format), event.item.sourceDomain)
                val actionDialogBuilder: ActionDialogBuilder = ActionDialogBuilder.create(activity, titleText, descriptionText)
                actionDialogBuilder.setPrimaryAction(R.string.hint_flip_directions_dismiss)
                // The undo lambda captures this user and event, so the unmute acts on the same
                // source domain that the dialog's text names.
                actionDialogBuilder.setSecondaryAction(R.string.undo_button) { unmuteSource(user, event) }
                actionDialogBuilder.show()
            }
            else -> {
            }
        }
    }

    companion object {
        private fun unmuteSource(user: User, event: User.UserEvent) {
            // listOfNotNull turns a null sourceDomain into an empty list instead of passing null
            // along.
            user.unmuteSourceDomains(listOfNotNull(event.item.sourceDomain))
            user.events.post(User.UserEvent(UserEventType.UNMUTED_SOURCE, event.item))
        }
    }
}
