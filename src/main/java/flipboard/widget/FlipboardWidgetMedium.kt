/*
 * Draws each medium home-screen widget instance with the app title and the time of this refresh,
 * and makes a tap on it launch the app when a launch intent exists. onUpdate builds one
 * RemoteViews per widget id, all sharing a single timestamp, and openAppIntent supplies the tap
 * target. The enable and disable callbacks leave scheduling to FlipboardWidgetManager.
 */
package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.text.format.DateFormat
import android.widget.RemoteViews
import flipboard.core.R
import util.PendingIntentFlags

/**
 * The medium home screen widget: the app's name and when it was last refreshed; a tap opens the
 * app. It refreshes at the interval chosen in the widget settings.
 */
class FlipboardWidgetMedium : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Formatted once before the loop, so every widget updated in this call shows the same
        // time, in the device's 12- or 24-hour setting.
        val updatedAt = context.getString(
            R.string.widget_updated_at_format,
            DateFormat.getTimeFormat(context).format(System.currentTimeMillis()),
        )
        appWidgetIds.forEach { id ->
            val views = RemoteViews(context.packageName, R.layout.widget_medium).apply {
                setTextViewText(R.id.widget_medium_title, context.getString(R.string.flipboard_app_title))
                setTextViewText(R.id.widget_medium_subtitle, updatedAt)
                // When the package has no launcher activity, openAppIntent gives null and the
                // widget gets no tap action.
                openAppIntent(context)?.let { setOnClickPendingIntent(R.id.widget_medium_root, it) }
            }
            appWidgetManager.updateAppWidget(id, views)
        }
    }

    /**
     * Runs when the first instance of this provider is placed, and onDisabled runs when the last
     * one is removed; both ask FlipboardWidgetManager to set the refresh schedule again.
     */
    override fun onEnabled(context: Context) {
        FlipboardWidgetManager.scheduleUpdates(context)
    }

    override fun onDisabled(context: Context) {
        FlipboardWidgetManager.scheduleUpdates(context)
    }

    private fun openAppIntent(context: Context): PendingIntent? {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call yield the same PendingIntent,
        // refreshed with the current launch intent, rather than a new one per widget.
        return PendingIntent.getActivity(
            context,
            0,
            launchIntent,
            PendingIntentFlags.of(PendingIntent.FLAG_UPDATE_CURRENT, false),
        )
    }
}
