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

    private fun openStorePage(activity: FlipboardActivity) {
        val packageName = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            // No store app: its web page.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }
}
