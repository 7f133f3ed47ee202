package flipboard.service

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import flipboard.core.R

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
}
