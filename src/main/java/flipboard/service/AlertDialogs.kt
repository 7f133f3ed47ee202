package flipboard.service

import android.app.Activity
import android.app.Dialog
import androidx.appcompat.app.AlertDialog
import dialogs.ProgressDialog
import flipboard.core.R
import java.util.WeakHashMap

/** The app's plain alert dialogs. */
object AlertDialogs {

    /**
     * Shows [title] and [message] with an OK button over [activity]; with [finishOnDismiss] the
     * activity closes once the dialog is gone. Nothing shows over a finishing activity.
     */
    @JvmStatic
    fun show(activity: Activity, title: String?, message: String?, finishOnDismiss: Boolean) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok_button, null)
            .setOnDismissListener { if (finishOnDismiss) activity.finish() }
            .show()
    }

    /** The progress dialogs shown now, per activity, by their tag ("loading", "authenticating"). */
    private val progressDialogs = WeakHashMap<Activity, MutableMap<String, Dialog>>()

    /** Shows the error [title] and [message] as [show] does (OK closes it; [finishOnDismiss] then closes [activity]). */
    @JvmStatic
    fun showError(activity: Activity, title: String?, message: String?, finishOnDismiss: Boolean) =
        show(activity, title, message, finishOnDismiss)

    /** A "Loading…" spinner over [activity], under the tag "loading", until [dismiss]. */
    @JvmStatic
    fun showLoading(activity: Activity) = showTagged(activity, "loading", R.string.loading)

    /** A "Logging in…" spinner over [activity], under the tag "authenticating", until [dismiss]. */
    @JvmStatic
    fun showAuthenticating(activity: Activity) = showTagged(activity, "authenticating", R.string.authenticating)

    /**
     * Shows a progress dialog with [messageRes] under [tag]; while one with that tag is shown over
     * [activity] it stays the only one. Nothing shows over a finishing activity.
     */
    private fun showTagged(activity: Activity, tag: String, messageRes: Int) {
        if (activity.isFinishing) return
        val shown = progressDialogs.getOrPut(activity) { HashMap() }
        if (shown[tag]?.isShowing == true) return
        val dialog = ProgressDialog(activity, messageRes)
        dialog.setOnDismissListener { if (shown[tag] === dialog) shown.remove(tag) }
        shown[tag] = dialog
        dialog.show()
    }

    /** Closes the progress dialog shown under [tag] over [activity]; nothing when none is. */
    @JvmStatic
    fun dismiss(activity: Activity, tag: String) {
        val dialog = progressDialogs[activity]?.remove(tag) ?: return
        if (dialog.isShowing && !activity.isDestroyed) dialog.dismiss()
    }
}
