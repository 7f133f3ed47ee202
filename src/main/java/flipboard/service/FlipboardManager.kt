package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Handler
import flipboard.io.RequestLog
import okhttp3.Interceptor

/**
 * The app's central object: its context, main-thread helpers, device kind and first-launch state.
 * One instance lives for the life of the process; [instance] (also `getInstance()`,
 * `requireInstance()` and `instance()`) reaches it once the Application has created it.
 */
class FlipboardManager(
    val appContext: Context,
    private val handler: Handler,
    private val mainThread: Thread,
    val requestLog: RequestLog,
    val networkInterceptors: List<Interceptor>,
) {
    init {
        current = this
    }

    val resources: Resources get() = appContext.resources

    /** The person using the app: the signed-out user (uid "0") until someone signs in. */
    @get:JvmName("currentUserValue")
    var currentUser: User = User("0")

    fun getCurrentUser(): User = currentUser

    /** The current user, under the name some callers use. */
    val user: User get() = currentUser

    fun getContext(): Context = appContext

    fun getPrefs(): SharedPreferences = AppPreferences.sharedPreferences()

    /** Tablets are screens of at least 600dp on their shorter side. */
    val isTablet: Boolean
        get() = appContext.resources.configuration.smallestScreenWidthDp >= 600

    val isPhone: Boolean get() = !isTablet

    /** The kind of device the app runs on, as sent to servers: "androidphone" or "androidtablet". */
    val deviceDescription: String
        get() = if (isTablet) "androidtablet" else "androidphone"

    /** The device's maker and model, e.g. "Google Pixel 8". */
    val deviceModelString: String
        get() = if (Build.MODEL.startsWith(Build.MANUFACTURER, ignoreCase = true)) Build.MODEL else "${Build.MANUFACTURER} ${Build.MODEL}"

    /** The Android release the device runs, e.g. "14". */
    val osVersion: String
        get() = Build.VERSION.RELEASE

    val isLandscape: Boolean
        get() = appContext.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /** True from install until the first launch flow finishes ([markFirstLaunchDone]). */
    val isFirstLaunchPref: Boolean
        get() = getPrefs().getBoolean(PREF_FIRST_LAUNCH, true)

    fun markFirstLaunchDone() {
        getPrefs().edit().putBoolean(PREF_FIRST_LAUNCH, false).apply()
    }

    /** Number of times the app has been started, counted by [onAppStart]. */
    val launchCount: Int get() = getPrefs().getInt(PREF_LAUNCH_COUNT, 0)

    fun onAppStart() {
        getPrefs().edit().putInt(PREF_LAUNCH_COUNT, launchCount + 1).apply()
    }

    fun isMainThread(): Boolean = Thread.currentThread() === mainThread

    /** Runs [runnable] now when on the main thread, else posts it there. */
    fun runOnMainThread(runnable: Runnable) {
        if (isMainThread()) runnable.run() else handler.post(runnable)
    }

    fun runOnUi(runnable: Runnable) = runOnMainThread(runnable)

    fun postOnMainThread(runnable: Runnable) {
        handler.post(runnable)
    }

    fun postOnUiThread(runnable: Runnable) = postOnMainThread(runnable)

    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        handler.postDelayed(runnable, delayMillis)
    }

    companion object {
        private const val PREF_FIRST_LAUNCH = "first_launch"
        private const val PREF_LAUNCH_COUNT = "launch_count"

        private var current: FlipboardManager? = null

        @JvmStatic
        @get:JvmName("requireInstance")
        val instance: FlipboardManager
            get() = current ?: throw IllegalStateException("FlipboardManager is created by the Application")

        @JvmStatic
        fun getInstance(): FlipboardManager = instance

        @JvmStatic
        fun instance(): FlipboardManager = instance

    }
}
