package boards

import ads.reporting.showDeleteFailedToast
import ads.reporting.submitEditEvent
import androidx.fragment.app.DialogFragment
import dialogs.AlertListener
import dialogs.ErrorDialogBuilder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.io.FlipNetwork
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException

/**
 * Asks whether to delete the custom feed [section] (the server's board [boardId]). On yes the board
 * is deleted, the user stops following it, the delete is logged as an edit from [navFrom], and
 * [onDeleted] gets the home's favourites and hidden sections as they now stand; a failure is
 * logged as a failed edit and shows the delete-failed message.
 */
fun showDeleteConfirmation(
    section: Section,
    activity: FlipboardActivity,
    boardId: String?,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onDeleted: (favorites: List<Section>, optOuts: List<Section>) -> Unit,
) {
    val alert = ErrorDialogBuilder()
    alert.setTitle(R.string.delete_section_alert_title)
    alert.setMessage(activity.getString(R.string.delete_section_alert_message_format, section.title))
    alert.setPositiveButton(R.string.delete_button)
    alert.setNegativeButton(R.string.cancel_button)
    alert.setListener(object : AlertListener() {
        override fun onPositiveClick(dialog: DialogFragment) {
            FlipboardManager.instance.userService.getApiService().deleteBoards(listOfNotNull(boardId))
                .flatMap { response: FlipboardBaseResponse ->
                    if (response.success) {
                        FlipboardManager.instance.currentUser.unfollowSection(section, true, navFrom)
                        FlipNetwork.loadFavoritesAndOptOuts()
                    } else {
                        Observable.error(IOException(response.errormessage ?: "board not deleted"))
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ (favorites, optOuts) ->
                    submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                    onDeleted(favorites, optOuts)
                }, {
                    submitEditEvent(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                    showDeleteFailedToast(activity)
                })
        }
    })
    alert.show(activity, "delete_custom_feed")
}
