package utils

import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager

/**
 * When to ask the user to rate the app: not once they rated it or said no for good, and then only
 * after [MIN_LAUNCHES] launches and [MIN_INTERVAL_MS] since the last time they were asked (the
 * feed's rate-me item and the home's prompt both record an ask in "rate_launch" and "rate_time").
 */
object RateMeHelper {
    private const val PREF_RATE_LAUNCH = "rate_launch"
    private const val PREF_RATE_TIME = "rate_time"
    private const val PREF_RATE_STATE = "rate_state"
    private const val MIN_LAUNCHES = 10
    private const val MIN_INTERVAL_MS = 7L * 24 * 60 * 60 * 1000

    /** The user rated the app. */
    const val STATE_RATED = "rated"

    /** The user does not want to be asked again. */
    const val STATE_DECLINED = "declined"

    fun shouldShow(): Boolean {
        val prefs = AppPreferences.sharedPreferences()
        if (prefs.getString(PREF_RATE_STATE, null) != null) return false
        val launchesSinceAsked = FlipboardManager.instance.launchCount - prefs.getInt(PREF_RATE_LAUNCH, 0)
        val sinceAsked = System.currentTimeMillis() - prefs.getLong(PREF_RATE_TIME, 0L)
        return launchesSinceAsked >= MIN_LAUNCHES && sinceAsked >= MIN_INTERVAL_MS
    }

    /** The user was asked now: the next ask waits for more launches and time. */
    fun markAsked() {
        AppPreferences.sharedPreferences().edit()
            .putInt(PREF_RATE_LAUNCH, FlipboardManager.instance.launchCount)
            .putLong(PREF_RATE_TIME, System.currentTimeMillis())
            .apply()
    }

    /** The user's final answer ([STATE_RATED] or [STATE_DECLINED]): they are not asked again. */
    fun setAnswer(state: String) {
        AppPreferences.sharedPreferences().edit().putString(PREF_RATE_STATE, state).apply()
    }
}
