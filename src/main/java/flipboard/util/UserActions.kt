package flipboard.util

import android.view.View
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.model.FeedSectionLink
import flipboard.model.UserState
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

/** What the user can do to another user from that user's profile: mute, block or report them. */
object UserActions {

    /** Hides the items of the person [link] points at from now on; a toast confirms it. */
    @JvmStatic
    fun muteUser(activity: FlipboardActivity, link: FeedSectionLink) {
        val author = UserState.MutedAuthor().apply {
            serviceName = link.service ?: "flipboard"
            authorID = link.userID
            authorUsername = link.username
            authorDisplayName = link.title
        }
        FlipboardManager.instance.currentUser.muteAuthor(author)
        Toast.makeText(activity, activity.getString(R.string.muted_format, link.title ?: link.username ?: ""), Toast.LENGTH_SHORT).show()
    }

    /**
     * Blocks the person of the profile [section], or unblocks them when they are blocked, on the
     * server; the profile keeps the new state once the server took it, else a toast says it failed.
     */
    @JvmStatic
    fun toggleBlockUser(section: Section, activity: FlipboardActivity) {
        val userId = section.getAuthorUserId() ?: return
        val service = section.service ?: "flipboard"
        val block = !section.isBlocked()
        val api = FlipboardManager.instance.userService.service
        val request = if (block) api.blockUsers(listOf(userId), service) else api.unblockUsers(listOf(userId), service)
        request.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.success) {
                    section.meta.isBlocked = block
                } else {
                    Toast.makeText(activity, R.string.please_try_again_later, Toast.LENGTH_SHORT).show()
                }
            }, {
                Toast.makeText(activity, R.string.please_try_again_later, Toast.LENGTH_SHORT).show()
            })
    }

    /**
     * Blocks the person [userId] on [service] on the server; a snackbar on [view] says whether it
     * was taken. A blocked person's comments and items are no longer shown.
     */
    @JvmStatic
    fun blockUser(userId: String?, service: String?, view: View) {
        FlipboardManager.instance.flapClient.blockUsers(listOf(userId), service ?: "flipboard")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                val message = if (response.success) R.string.user_blocked_message else R.string.please_try_again_later
                Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show()
            }, {
                Snackbar.make(view, R.string.please_try_again_later, Snackbar.LENGTH_SHORT).show()
            })
    }

    object Reporting {
        /**
         * Reports the person [userId] ([username]) of the profile [section] to the server as
         * inappropriate; a toast says whether it was taken.
         */
        @JvmStatic
        fun flagUser(activity: FlipboardActivity, userId: String, username: String?, section: Section) {
            FlipboardManager.instance.userService.service.reportUser(userId, section.remoteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val message = if (response.success) R.string.report_sent_message else R.string.report_failed
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }, {
                    Toast.makeText(activity, R.string.report_failed, Toast.LENGTH_SHORT).show()
                })
        }
    }
}
