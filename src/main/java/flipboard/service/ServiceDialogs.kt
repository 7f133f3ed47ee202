package flipboard.service

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import util.AppLifecycle
import utils.RateMeHelper

/** The app's prompts about the user's account and the app, shown over the screen in front. */
object ServiceDialogs {

    /**
     * Asks the user to rate the app in the store when it is time to ([RateMeHelper.shouldShow]),
     * over the screen in front: rate (opens the store page), later, or no thanks (never again).
     */
    fun showRateMePromptIfNeeded() {
        val activity = AppLifecycle.resumedActivity() as? FlipboardActivity ?: return
        if (activity.isFinishing || !RateMeHelper.shouldShow()) return
        RateMeHelper.markAsked()
        AlertDialog.Builder(activity)
            .setTitle(R.string.rate_me_title)
            .setMessage(R.string.rate_me_message)
            .setPositiveButton(R.string.rate_me_rate_button) { _, _ ->
                RateMeHelper.setAnswer(RateMeHelper.STATE_RATED)
                openStorePage(activity)
            }
            .setNeutralButton(R.string.rate_me_later_button, null)
            .setNegativeButton(R.string.rate_me_never_button) { _, _ ->
                RateMeHelper.setAnswer(RateMeHelper.STATE_DECLINED)
            }
            .show()
    }

    /**
     * The server refused an action ([navFrom], e.g. "comment") until the user confirms their
     * email: tells them the link went to [email] and offers to send it again. [sectionId] and
     * [serviceId] name the section the action was in, [from] the screen ("social_card").
     */
    fun showConfirmEmailPrompt(activity: FlipboardActivity, sectionId: String?, serviceId: String?, email: String?, navFrom: String, from: String) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.confirm_email_follow_up_completion_alert_title)
            .setMessage(activity.getString(R.string.confirm_email_follow_up_completion_alert_message, email.orEmpty()))
            .setPositiveButton(R.string.ok_button, null)
            .setNeutralButton(R.string.confirm_email_resend_button) { _, _ ->
                FlipboardManager.instance.flapClient.service.resendConfirmEmail()
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({ response ->
                        ui.ViewUtils.showToast(activity, if (response.success) R.string.confirm_email_resent else R.string.confirm_email_resend_failed)
                    }, {
                        ui.ViewUtils.showToast(activity, R.string.confirm_email_resend_failed)
                    })
            }
            .show()
    }

    /**
     * Tells the user that to [navFrom] ("comment", ...) others must see who they are: a user
     * without an account is offered to create one (the account screen opens on sign-up), a
     * signed-in user with a private profile to make it public ([confirmAccountPrivacy]).
     */
    fun showMakeProfilePublicPrompt(activity: FlipboardActivity, navFrom: String) {
        if (activity.isFinishing) return
        val user = FlipboardManager.instance.currentUser
        if (user.isLoggedIn && user.isPrivate) {
            confirmAccountPrivacy(activity, false, {}, {}, {})
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(R.string.make_profile_public_title)
            .setMessage(R.string.make_profile_public_message)
            .setPositiveButton(R.string.make_profile_public_sign_up_button) { _, _ ->
                flipboard.activities.AccountLoginActivity.startForResult(activity, navFrom, startWithSignUp = true, allowExistingAccount = true) { }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .show()
    }

    fun openStorePage(activity: FlipboardActivity) {
        val packageName = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            // No store app: its web page.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    /**
     * Asks the user to confirm making their profile private ([isEnabling]) or public again. On yes
     * [onStart] runs (the switch locks), the server is told, and [onEnd] runs once it answered; a
     * failed save, or no, also runs [onRevert] (the switch goes back).
     */
    fun confirmAccountPrivacy(
        context: android.content.Context,
        isEnabling: Boolean,
        onStart: () -> Unit,
        onEnd: () -> Unit,
        onRevert: () -> Unit,
    ) {
        confirmAccountChange(
            context,
            if (isEnabling) R.string.account_private_confirm_title else R.string.account_public_confirm_title,
            if (isEnabling) R.string.account_private_confirm_message else R.string.account_public_confirm_message,
            { FlipboardManager.instance.flapClient.service.updateAccountProfilePrivacy(isEnabling) },
            { FlipboardManager.instance.currentUser.isPrivate = isEnabling },
            onStart, onEnd, onRevert,
        )
    }

    /**
     * Asks the user to confirm joining the fediverse ([isEnabling]: their profile and magazines can
     * be followed from other servers) or leaving it. Same callbacks as [confirmAccountPrivacy].
     */
    fun confirmActivityPubFederation(
        context: android.content.Context,
        isEnabling: Boolean,
        onStart: () -> Unit,
        onEnd: () -> Unit,
        onRevert: () -> Unit,
    ) {
        confirmAccountChange(
            context,
            if (isEnabling) R.string.federation_enable_confirm_title else R.string.federation_disable_confirm_title,
            if (isEnabling) R.string.federation_enable_confirm_message else R.string.federation_disable_confirm_message,
            { FlipboardManager.instance.flapClient.service.updateApEnabled(isEnabling) },
            { FlipboardManager.instance.currentUser.apEnabled = isEnabling },
            onStart, onEnd, onRevert,
        )
    }

    private fun confirmAccountChange(
        context: android.content.Context,
        titleRes: Int,
        messageRes: Int,
        request: () -> io.reactivex.rxjava3.core.Observable<*>,
        onSaved: () -> Unit,
        onStart: () -> Unit,
        onEnd: () -> Unit,
        onRevert: () -> Unit,
    ) {
        var confirmed = false
        AlertDialog.Builder(context)
            .setTitle(titleRes)
            .setMessage(messageRes)
            .setPositiveButton(R.string.ok_button) { _, _ ->
                confirmed = true
                onStart()
                request()
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe({
                        onSaved()
                        onEnd()
                    }, {
                        onEnd()
                        onRevert()
                        ui.ViewUtils.showToast(context, R.string.updateaccount_failed_title)
                    })
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setOnDismissListener { if (!confirmed) onRevert() }
            .show()
    }
}
