package flipboard.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import flipboard.core.R
import flipboard.service.FlipboardManager
import util.PendingIntentFlags
import java.util.concurrent.TimeUnit

/**
 * The home screen widgets' settings and refreshes: how often they update ([UpdateInterval], kept in
 * the widgets' own preferences) and the repeating alarm that asks them to.
 */
class FlipboardWidgetManager private constructor() {

    companion object {
        private const val PREFS_NAME = "flipboard_widget"
        private const val KEY_UPDATE_INTERVAL_MILLIS = "pref_key_widget_update_interval_millis"

        /** How often the widgets refresh, in the order the settings list them. */
        enum class UpdateInterval(val millis: Long, val displayNameResId: Int) {
            THIRTY_MINUTES(TimeUnit.MINUTES.toMillis(30), R.string.widget_update_interval_thirty_minutes),
            ONE_HOUR(TimeUnit.HOURS.toMillis(1), R.string.widget_update_interval_one_hour),
            THREE_HOURS(TimeUnit.HOURS.toMillis(3), R.string.widget_update_interval_three_hours),
            SIX_HOURS(TimeUnit.HOURS.toMillis(6), R.string.widget_update_interval_six_hours),
            NEVER(0L, R.string.widget_update_interval_never),
        }

        private val context: Context get() = FlipboardManager.instance.appContext

        @JvmStatic
        fun getPreferences(): SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        /** The stored interval; [UpdateInterval.NEVER] when none is stored or it is unknown. */
        @JvmStatic
        fun getUpdateInterval(): UpdateInterval {
            val millis = getPreferences().getLong(KEY_UPDATE_INTERVAL_MILLIS, UpdateInterval.NEVER.millis)
            return UpdateInterval.entries.firstOrNull { it.millis == millis } ?: UpdateInterval.NEVER
        }

        /** Stores [interval] and sets the widgets' refresh alarm to it (none for NEVER). */
        @JvmStatic
        fun setUpdateInterval(interval: UpdateInterval) {
            getPreferences().edit().putLong(KEY_UPDATE_INTERVAL_MILLIS, interval.millis).apply()
            scheduleUpdates(context)
        }

        /** Sets (or cancels) the repeating alarm that refreshes the widgets at the stored interval. */
        @JvmStatic
        fun scheduleUpdates(context: Context) {
            val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
            val updateIntent = updatePendingIntent(context)
            alarmManager.cancel(updateIntent)
            val interval = getUpdateInterval()
            if (interval != UpdateInterval.NEVER && hasWidgets(context)) {
                alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + interval.millis,
                    interval.millis,
                    updateIntent,
                )
            }
        }

        /** Asks every placed widget to refresh now. */
        @JvmStatic
        fun updateWidgets(context: Context) {
            context.sendBroadcast(updateIntent(context))
        }

        private fun widgetIds(context: Context): IntArray =
            AppWidgetManager.getInstance(context)
                ?.getAppWidgetIds(ComponentName(context, FlipboardWidgetMedium::class.java))
                ?: IntArray(0)

        private fun hasWidgets(context: Context): Boolean = widgetIds(context).isNotEmpty()

        private fun updateIntent(context: Context): Intent =
            Intent(context, FlipboardWidgetMedium::class.java)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds(context))

        private fun updatePendingIntent(context: Context): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                0,
                updateIntent(context),
                PendingIntentFlags.of(PendingIntent.FLAG_UPDATE_CURRENT, false),
            )
    }
}
