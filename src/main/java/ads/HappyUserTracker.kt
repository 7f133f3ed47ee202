package ads

import android.annotation.SuppressLint
import prefs.PreferenceStore
import flipboard.service.AppPreferences
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager

object HappyUserTracker {
    private const val PREF_KEY_ACTIVE_USER_APP_LAUNCHES = "active_user_key_app_launches"
    private const val PREF_KEY_HAPPY_USER_LAST_CRASH = "happy_user_key_last_crash"
    private const val PREF_KEY_HAPPY_USER_DETAIL_VIEWS = "happy_user_key_detail_views_since_last_crash"

    /**
     * Guarded by the object lock, through the synchronized accessors below.
     */
    private var pendingFlag: Boolean = false

    @Synchronized
    @JvmStatic
    fun setPendingFlag(newFlag: Boolean) {
        pendingFlag = newFlag
    }

    /**
     * Reads and clears in one locked step, so each set to true is seen by exactly one caller.
     */
    @Synchronized
    @JvmStatic
    fun consumePendingFlag(): Boolean {
        val pending = pendingFlag
        pendingFlag = false
        return pending
    }

    /**
     * This counts stored entries as they are. Entries older than the period are dropped only in
     * recordAppLaunch.
     */
    private fun countAppLaunches(): Int {
        return PreferenceStore.getStringSet(
            AppPreferences.sharedPreferences(),
            PREF_KEY_ACTIVE_USER_APP_LAUNCHES
        )?.size ?: 0
    }

    /**
     * Determine if a user is "happy", which we are defining as:
     * * at least the configured number of days since they last crashed (or if they never crashed, since the first check)
     * * at least the configured number of detail page views since they last crashed
     * * a locale of their own, if the config asks for it
     * * opened the app at least the configured number of times in the recent period
     */
    @JvmStatic
    fun isHappyUser(): Boolean {
        val appPrefs = FlipboardManager.instance.getPrefs()
        val mag = AppSettings.getConfigSetting()
        var lastCrashMillis = appPrefs.getLong(PREF_KEY_HAPPY_USER_LAST_CRASH, 0)
        // With no stored crash, the first check stamps now, so the days-since-crash clock starts
        // here.
        if (lastCrashMillis == 0L) {
            lastCrashMillis = System.currentTimeMillis()
            FlipboardManager.instance.getPrefs().edit().putLong(PREF_KEY_HAPPY_USER_LAST_CRASH, lastCrashMillis).apply()
        }
        val timeSinceLastCrash = System.currentTimeMillis() - lastCrashMillis
        val detailViewsSinceLastCrash = appPrefs.getInt(PREF_KEY_HAPPY_USER_DETAIL_VIEWS, 0)

        // 86,400,000 ms per day
        return timeSinceLastCrash >= mag.happyUserMinimumDaysSinceLastCrash * 86_400_000L &&
                detailViewsSinceLastCrash >= mag.happyUserMinimumDetailViewsSinceLastCrash &&
                (!mag.happyUserHasOwnLocale || LocaleUtils.hasOwnLocale()) &&
                countAppLaunches() >= mag.activeUserMinimumAppUsesLastPeriod
    }

    /**
     * Launch times are stored as millisecond strings in a set. Two launches in the same
     * millisecond collapse into one entry, and a non-numeric entry makes toLong throw.
     */
    @JvmStatic
    fun recordAppLaunch() {
        val launchTimes = PreferenceStore.getStringSet(
            AppPreferences.sharedPreferences(),
            PREF_KEY_ACTIVE_USER_APP_LAUNCHES
        ) ?: setOf()
        val mag = AppSettings.getConfigSetting()
        val relevantLaunchTimes = launchTimes
            .map { it.toLong() }
            .filter { System.currentTimeMillis() - it < mag.activeUserMinimumAppUsesPeriod * 86_400_000L }
            .map { it.toString() }
        val updatedLaunchTimes = relevantLaunchTimes.toMutableSet().apply {
            add(System.currentTimeMillis().toString())
        }

        FlipboardManager.instance
            .getPrefs()
            .edit()
            .putStringSet(PREF_KEY_ACTIVE_USER_APP_LAUNCHES, updatedLaunchTimes)
            .apply()
    }

    /**
     * A synchronous write, so the crash time and the detail-view reset are stored before the
     * process goes down.
     */
    @SuppressLint("CommitPrefEdits")
    @JvmStatic
    fun onCrash() {
        // commit() writes to disk synchronously
        FlipboardManager.instance
            .getPrefs()
            .edit()
            .putLong(PREF_KEY_HAPPY_USER_LAST_CRASH, System.currentTimeMillis())
            .remove(PREF_KEY_HAPPY_USER_DETAIL_VIEWS)
            .commit()
    }

    /**
     * A missing key counts as 0, so the first view after a crash stores 1.
     */
    @JvmStatic
    fun incrementDetailViews() {
        FlipboardManager.instance.getPrefs().edit()
            .putInt(
                PREF_KEY_HAPPY_USER_DETAIL_VIEWS,
                FlipboardManager.instance.getPrefs().getInt(PREF_KEY_HAPPY_USER_DETAIL_VIEWS, 0) + 1
            )
            .apply()
    }
}
