/*
 * Posts a notification that reopens the first-launch cover when the alarm set by the companion
 * fires. scheduleReminder registers a broadcast to this receiver, and cancelReminder removes it.
 * When the broadcast arrives, onReceive checks that the first launch is still unfinished before it
 * builds and shows the notification. Tapping the notification starts the cover with an extra that
 * marks the visit as coming from the reminder.
 */
package flipboard.receivers

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import util.PendingIntentFlags

/**
 * Reminds a user who left the first-launch cover to come back: a day after the cover was last
 * shown, while the first launch is still unfinished, a notification opens the cover again.
 */
class FirstLaunchReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // If the first launch finished after the alarm was set, the firing posts nothing.
        if (!FlipboardManager.instance.isFirstLaunchPref) {
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; creating an existing channel again does
        // not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.first_launch_reminder_channel), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // CLEAR_TOP brings an existing cover to the top instead of stacking another copy on it.
        val open = Intent(context, FirstLaunchCoverActivity::class.java)
            .putExtra("extra_from_reminder_notification", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val contentIntent = PendingIntent.getActivity(
            context, REQUEST_CODE, open, PendingIntentFlags.of(PendingIntent.FLAG_UPDATE_CURRENT, false)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(context.getString(R.string.first_launch_reminder_title))
            .setContentText(context.getString(R.string.first_launch_reminder_text))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        // The fixed id means a later firing replaces an earlier notification instead of adding
        // one.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "first_launch_reminder"
        private const val REQUEST_CODE = 4210
        private const val NOTIFICATION_ID = 4210
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        private const val DELAY_MILLIS = 24 * 60 * 60 * 1000L

        /**
         * Every call builds an equal PendingIntent (same request code and component), so
         * cancelReminder matches the alarm scheduleReminder set.
         */
        private fun alarmIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
            context, REQUEST_CODE, Intent(context, FirstLaunchReminderReceiver::class.java),
            PendingIntentFlags.of(PendingIntent.FLAG_UPDATE_CURRENT, false)
        )

        /** Sets the reminder a day from now, replacing any earlier one. */
        fun scheduleReminder(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // RTC does not wake the device, so a reminder due while it sleeps is delivered at its
            // next wake-up.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + DELAY_MILLIS, alarmIntent(context))
        }

        fun cancelReminder(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(alarmIntent(context))
        }

        /** Logs that the user came back through the reminder. */
        fun onReminderNotification() {
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.nav_from, "reminder_notification")
                .submit()
        }
    }
}
