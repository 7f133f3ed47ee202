/*
 * Restarts the app by scheduling a launch of LaunchActivity with AlarmManager and then killing the
 * current process, and offers a dialog that asks first.
 */
package app.settings

import ads.setUpperCaseTitle
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import androidx.core.content.getSystemService
import dialogs.DialogBuilder
import util.PendingIntentFlags
import flipboard.activities.LaunchActivity
import flipboard.core.R

object AppRestarter {
    fun restartApp(context: Context) {
        // Create an intent to restart the app
        val serverIntent =
            Intent(context, LaunchActivity::class.java).apply {
                // NEW_TASK with CLEAR_TASK makes the relaunch start a fresh task, since the intent
                // fires from an alarm with no activity in front.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }

        // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0. If no
        // AlarmManager is returned, nothing is scheduled but the process is still killed.
        val restartIntent =
            PendingIntent.getActivity(
                context,
                0,
                serverIntent,
                PendingIntentFlags.of(PendingIntent.FLAG_CANCEL_CURRENT, false),
            )

        // Set an alarm to restart the app
        context.getSystemService<AlarmManager>()?.set(
            AlarmManager.RTC,
            System.currentTimeMillis() + 100, // Restart after 100ms
            restartIntent,
        )

        (context as? Activity)?.moveTaskToBack(true)
        // Kill the current process
        Process.killProcess(Process.myPid())
    }

    fun showRestartDialog(
        context: Context,
        title: String,
        messageOverride: String? = null,
    ) {
        // A null messageOverride falls back to the default restart text; the later button has no
        // listener and only closes the dialog.
        DialogBuilder(context)
            .setUpperCaseTitle(title)
            .setMessage(messageOverride ?: context.getString(R.string.restart_dialog_text))
            .setPositiveButton("Close App") { _, _ ->
                restartApp(context)
            }.setNegativeButton(R.string.restart_dialog_button_later, null)
            .show()
    }
}
