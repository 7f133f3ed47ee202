package boards

import ads.reporting.showDeleteFailedToast
import ads.reporting.submitEditEvent
import androidx.fragment.app.DialogFragment
import dialogs.AlertListener
import dialogs.ErrorDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.io.FlipNetwork
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import pb.l_2
import rxutil.applySchedulers
import utils.StringFormat

/**
 * Asks the user to confirm deleting their own feed [section] (the board [boardId] on the server).
 * Once confirmed, the server deletes the board and it leaves the home carousel and the user's
 * sections (everyone hears of it as a [FollowingChangedEvent]); [onDeleted] then gets the
 * carousel's favorites and opt-outs as the server has them now. The delete is logged as an edit
 * from [navFrom] (succeeded or failed); a failure shows the delete-failed message.
 */
fun showDeleteConfirmation(
    section: Section,
    activity: FlipboardActivity,
    boardId: String?,
    navMethod: UsageEvent.MethodEventData?,
    navFrom: String,
    onDeleted: (favorites: List<Section>, optOuts: List<Section>) -> Unit,
) {
    val dialog = ErrorDialogBuilder()
    dialog.setTitle(R.string.delete_feed_alert_title)
    dialog.setMessage(StringFormat.format(activity.getString(R.string.delete_feed_alert_message_format), section.title))
    dialog.setPositiveButton(R.string.delete_button)
    dialog.setNegativeButton(R.string.cancel_button)
    dialog.setListener(object : AlertListener() {
        override fun onPositiveClick(dialog: DialogFragment) {
            if (boardId.isNullOrEmpty()) {
                submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                showDeleteFailedToast(activity)
                return
            }
            FlipboardManager.instance.flapClient.service.deleteBoards(listOf(boardId))
                .O { response ->
                    if (response.success) {
                        FlipNetwork.removeFavorite(section, navFrom)
                    } else {
                        l_2.J(IllegalStateException(response.errormessage ?: "The board was not deleted"))
                    }
                }
                .applySchedulers()
                .subscribe({ carousel ->
                    val user = FlipboardManager.instance.currentUser
                    val removed = synchronized(user.sections) { user.sections.removeAll { it.matchesRemoteId(section.remoteId) } }
                    if (removed) {
                        user.eventBus.post(User.Message.SECTIONS_CHANGED)
                    }
                    User.globalEventBus.post(FollowingChangedEvent(section, false))
                    submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                    onDeleted(carousel.favorites, carousel.optOuts)
                }, {
                    submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                    showDeleteFailedToast(activity)
                })
        }
    })
    dialog.show(activity, "delete_feed")
}
