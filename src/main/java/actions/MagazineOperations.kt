package actions

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.Magazine
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.SectionUpdateEvent
import flipboard.service.User
import flipboard.util.Logger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import ui.ViewUtils

/** Changes the owner makes to a whole magazine on the server: its cover, its deletion. */
object MagazineOperations {
    /** The magazines' log channel. */
    @JvmField
    val log: Logger = Logger.create("magazines")

    /**
     * Clears the cover the owner picked for [magazine] (its newest item is the cover again);
     * [callback] hears how it went, on the main thread.
     */
    @JvmStatic
    fun resetMagazineCover(magazine: Magazine, callback: FlapClient.Callback<Map<String, Any>>) {
        val target = magazine.magazineTarget ?: magazine.remoteid.takeIf { it.isNotEmpty() }
        if (target == null) {
            callback.notifyFailure("the magazine has no id")
            return
        }
        FlipboardManager.instance.userService.getApiService().resetMagazineCover(target)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.success) {
                    callback.notifySuccess(mapOf("target" to target))
                } else {
                    callback.notifyFailure(response.errormessage ?: "refused")
                }
            }, { callback.notifyFailure(it.message ?: it.toString()) })
    }

    /**
     * Deletes the magazine [magazineTarget] on the server; once it is gone it leaves the user's
     * magazines and a "done" toast shows, else a "delete failed" one.
     */
    @JvmStatic
    fun onMagazineDeleted(activity: FlipboardActivity, magazineTarget: String) {
        FlipboardManager.instance.userService.getApiService().destroyMagazine(magazineTarget)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.success) {
                    FlipboardManager.instance.currentUser.removeMagazine(magazineTarget)
                    // The screens showing the user's magazines (the profile's grid) take the change.
                    User.globalEventBus.post(SectionUpdateEvent(FlipboardManager.instance.currentUser, null))
                    ViewUtils.showToast(activity, R.string.done_button)
                } else {
                    ViewUtils.showToast(activity, R.string.flip_error_delete_failed)
                }
            }, {
                log.warn("magazine $magazineTarget not deleted: $it")
                ViewUtils.showToast(activity, R.string.flip_error_delete_failed)
            })
    }
}
