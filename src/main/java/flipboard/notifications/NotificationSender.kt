package flipboard.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import flipboard.core.R
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardManager
import flipboard.util.Logger
import util.PendingIntentFlags

/**
 * Shows a push notification message in the system's notification shade: its title (else the
 * actor's name, else the app's name), its alert text, and a tap opens its action link in the app.
 * A message addressed to another user than the signed-in one is dropped.
 */
object NotificationSender {
    private const val CHANNEL_ID = "push_notifications"
    private val log = Logger.create("notifications")

    @JvmStatic
    fun sendNotification(context: Context, message: NotificationMessage) {
        val currentUid = FlipboardManager.instance.currentUser.uid
        if (message.uid != null && message.uid != currentUid) {
            log.d("notification for ${message.uid} dropped: the signed-in user is $currentUid")
            return
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.push_notifications_channel), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val title = message.title ?: message.group?.actor?.name ?: context.getString(R.string.flipboard_app_title)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(message.alert)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.alert))
            .setAutoCancel(true)
        val link = message.actionURL
        val open = if (link != null) {
            Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.packageName)
        } else {
            context.packageManager.getLaunchIntentForPackage(context.packageName)
        }
        if (open != null) {
            open.putExtra(EXTRA_USAGE_EVENT_TYPE, message.usage_event_type)
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            builder.setContentIntent(
                PendingIntent.getActivity(context, link.hashCode(), open, PendingIntentFlags.of(PendingIntent.FLAG_UPDATE_CURRENT, false))
            )
        }
        manager.notify((message.usage_event_type + message.alert).hashCode(), builder.build())
    }

    /** The extra that carries the notification's usage event type to the screen it opens. */
    const val EXTRA_USAGE_EVENT_TYPE = "extra_notification_usage_event_type"
}
