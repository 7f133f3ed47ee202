package time

import android.content.Context
import android.text.format.DateUtils
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Times as the app shows them, from the real clock and android.text.format.DateUtils, in the
 * user's locale.
 */
object TimeUtils {

    /** Times below this are taken as seconds since the epoch (the server's unit), larger ones as milliseconds. */
    private const val SECONDS_LIMIT = 100_000_000_000L

    @JvmStatic
    fun toSeconds(millis: Long): Long = TimeUnit.MILLISECONDS.toSeconds(millis)

    /** [time] (epoch seconds or milliseconds) in milliseconds. */
    @JvmStatic
    fun toMillis(time: Long): Long = if (time in 1 until SECONDS_LIMIT) TimeUnit.SECONDS.toMillis(time) else time

    /**
     * How long ago [time] (epoch seconds or milliseconds) was, for a timestamp line: "0 min. ago" /
     * "5 min. ago" / "3 hr. ago" / "2 days ago" within a week, after that the date ("Mar 4", with the
     * year when it is not this year; the month written out when [useFullMonthText]).
     */
    @JvmStatic
    @JvmOverloads
    fun formatTimestamp(time: Long, context: Context, useFullMonthText: Boolean = true): String {
        val now = System.currentTimeMillis()
        // A time ahead of the device clock (clock skew) counts as now.
        val millis = minOf(toMillis(time), now)
        val age = now - millis
        return when {
            age < DateUtils.WEEK_IN_MILLIS -> DateUtils.getRelativeTimeSpanString(
                millis, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE
            ).toString()
            else -> {
                var flags = DateUtils.FORMAT_SHOW_DATE
                if (!useFullMonthText) flags = flags or DateUtils.FORMAT_ABBREV_MONTH
                if (!isThisYear(millis, now)) flags = flags or DateUtils.FORMAT_SHOW_YEAR else flags = flags or DateUtils.FORMAT_NO_YEAR
                DateUtils.formatDateTime(context, millis, flags)
            }
        }
    }

    private fun isThisYear(millis: Long, now: Long): Boolean {
        val then = Calendar.getInstance().apply { timeInMillis = millis }
        val current = Calendar.getInstance().apply { timeInMillis = now }
        return then.get(Calendar.YEAR) == current.get(Calendar.YEAR)
    }
}
