package flipboard.service

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.io.NetworkService
import flipboard.io.RequestLog
import okhttp3.Interceptor
import java.util.UUID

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

    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(appContext) }
    /** The app's light and black (heaviest) faces of its sans-serif font, for styled text. */
    val lightTypeface: Typeface by lazy { Typeface.create("sans-serif-light", Typeface.NORMAL) }
    val blackTypeface: Typeface by lazy { Typeface.create("sans-serif-black", Typeface.NORMAL) }
    val boldTypeface: Typeface by lazy { Typeface.create("sans-serif", Typeface.BOLD) }
    val normalTypeface: Typeface by lazy { Typeface.create("sans-serif", Typeface.NORMAL) }

    /**
     * The app font's face for a weight name ("light", "normal", "medium", "bold", "black"), as
     * text views and tabs name it; any other name gives the normal face.
     */
    fun getTypefaceByName(name: String?): Typeface = when (name) {
        "light" -> lightTypeface
        "medium" -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
        "bold" -> boldTypeface
        "black" -> blackTypeface
        else -> Typeface.create("sans-serif", Typeface.NORMAL)
    }
    /** Network access: the base HTTP client every API client builds on, and connectivity. */
    @get:JvmName("networkServiceValue")
    val networkService: NetworkService by lazy { NetworkService(appContext, networkInterceptors) }

    fun getNetworkService(): NetworkService = networkService

    /** Screen density (pixels per dp). */
    fun getDensity(): Float = resources.displayMetrics.density

    private val packageInfo by lazy {
        appContext.packageManager.getPackageInfo(appContext.packageName, 0)
    }

    /** The installed version name, e.g. "4.3.28" (empty when the package has none). */
    fun getInstalledVersion(): String = packageInfo.versionName ?: ""

    /** The installed version code. */
    fun getBuildNumber(): Long = androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(packageInfo)

    /** The app's own user agent: "Reader/<version>". */
    fun getUserAgent(): String = "Reader/${getInstalledVersion()}"

    /** The server no longer knows the signed-in user: go back to the signed-out user. */
    fun onUserReset() {
        runOnMainThread { currentUser = User("0") }
    }

    /** The client of the content server. */
    val flapClient: FlapClient by lazy { FlapClient(networkService) }

    fun getPrefs(): SharedPreferences = AppPreferences.sharedPreferences()

    /**
     * Tablets are screens of at least 600dp on their shorter side, unless the internal tools'
     * "Application Mode Override" ("pref_app_mode_override": "Phone" or "Tablet") says otherwise.
     */
    val isTablet: Boolean
        get() = when (getPrefs().getString(PREF_APP_MODE_OVERRIDE, null)) {
            "Phone" -> false
            "Tablet" -> true
            else -> appContext.resources.configuration.smallestScreenWidthDp >= 600
        }

    /** How the app is laid out: the phone's carousel and tabs, or the tablet's table of contents. */
    enum class NavigationStyle { PHONE, TABLET }

    fun getNavigationStyle(): NavigationStyle = if (isTablet) NavigationStyle.TABLET else NavigationStyle.PHONE

    /**
     * True in the companion briefing edition of the app, which shares this code; this build is the
     * reader app itself.
     */
    val isBoxerApp: Boolean get() = false

    /** This installation's device id, made once and kept. */
    fun getUdid(): String = storedId(PREF_UDID)

    /** This installation's tracking id, made once and kept. */
    fun getTuuid(): String = storedId(PREF_TUUID)

    private fun storedId(key: String): String = synchronized(this) {
        getPrefs().getString(key, null) ?: UUID.randomUUID().toString().also {
            getPrefs().edit().putString(key, it).apply()
        }
    }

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

    /** Runs [block] off the main thread, on the I/O threads (disk, database, network). */
    fun scheduleOnIo(block: () -> Unit) {
        io.reactivex.rxjava3.schedulers.Schedulers.io().scheduleDirect { block() }
    }

    companion object {
        private const val PREF_FIRST_LAUNCH = "first_launch"
        private const val PREF_APP_MODE_OVERRIDE = "pref_app_mode_override"
        private const val PREF_UDID = "udid"
        private const val PREF_TUUID = "tuuid"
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
