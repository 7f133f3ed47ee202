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
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.UserInfo
import rxutil.subscribeOnIo
import okhttp3.Interceptor
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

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
    /** Branch deep links and referrals (given by the dependency graph; null without one). */
    val branchProvider: com.flipboard.branch.BranchProvider? = null,
    /** The current user's account as the graph's screens read and refresh it (null without the graph). */
    val userRepository: user.UserRepository? = null,
) {
    init {
        current = this
    }

    val resources: Resources get() = appContext.resources

    /**
     * Told of each new current user (a sign-in, sign-up or sign-out): the trackers the Application
     * started label their sessions with it.
     */
    val userChangeListeners = java.util.concurrent.CopyOnWriteArrayList<(User) -> Unit>()

    /** The person using the app: the signed-out user (uid "0") until someone signs in. */
    @get:JvmName("currentUserValue")
    var currentUser: User = User("0")
        set(value) {
            val changed = value.uid != field.uid
            field = value
            if (changed) userChangeListeners.forEach { it(value) }
        }

    fun getCurrentUser(): User = currentUser

    /** The current user, under the name some callers use. */
    val user: User get() = currentUser

    /** The current user's sections. */
    val sections: List<Section> get() = currentUser.sections

    fun getContext(): Context = appContext

    val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(appContext) }
    /** The app's light and black (heaviest) faces of its sans-serif font, for styled text. */
    val lightTypeface: Typeface by lazy { Typeface.create("sans-serif-light", Typeface.NORMAL) }
    val blackTypeface: Typeface by lazy { Typeface.create("sans-serif-black", Typeface.NORMAL) }
    val boldTypeface: Typeface by lazy { Typeface.create("sans-serif", Typeface.BOLD) }
    val normalTypeface: Typeface by lazy { Typeface.create("sans-serif", Typeface.NORMAL) }
    val mediumTypeface: Typeface by lazy { Typeface.create("sans-serif-medium", Typeface.NORMAL) }
    /** The bold serif face of headlines set in the magazine style (e.g. a video ad's title, a status's section links). */
    val boldSerifTypeface: Typeface by lazy { Typeface.create(Typeface.SERIF, Typeface.BOLD) }

    /** Items kept on the device for reading without the network. */
    val persistentCache: PersistentCache by lazy { PersistentCache(appContext) }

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

    /** The user service: the content server's API as the current user calls it. */
    val userService: FlapClient get() = flapClient

    /**
     * Makes [user] the current user (after a sign-in, sign-up or log-out) and starts its sync with
     * the server, which brings the user's accounts.
     */
    fun setUser(user: User) {
        currentUser = user
        user.startSync()
    }

    /**
     * A sign-in through another service succeeded: its user (with their accounts) becomes the
     * current user, whose sync starts; [onSynced] is called once it ended (succeeded or failed).
     */
    fun onUserLoggedIn(userInfo: UserInfo, onSynced: (User, User.SyncStatus, Any?) -> Unit) {
        val info = userInfo.userInfo ?: userInfo
        val user = User(info.userid)
        user.apEligible = info.apEligible
        user.apEnabled = info.apEnabled
        user.updateMyServices(info.myServices)
        val reported = AtomicBoolean(false)
        user.addObserver { u, status, data ->
            if ((status == User.SyncStatus.SYNC_SUCCEEDED || status == User.SyncStatus.SYNC_FAILED) && reported.compareAndSet(false, true)) {
                onSynced(u, status, data)
            }
        }
        setUser(user)
    }

    /**
     * True when this install came through a shared link (a referral): its first-launch usage is
     * then counted as branch_firstlaunch. Set by the link handling when it finds the referral.
     */
    var isBranchEnabled: Boolean = false

    /**
     * The sections the new user picked during the first launch, kept until it ends (the tablet
     * first launch adds them with the configuration's defaults).
     */
    val firstRunSections: MutableSet<flipboard.model.FirstRunSection> = java.util.Collections.synchronizedSet(LinkedHashSet())

    /**
     * True when [remoteId] names one of the outside services the user signs in to (their stream
     * is a section only with an account there), not a section of the app's own.
     */
    fun isKnownService(remoteId: String?): Boolean = remoteId in SIGN_IN_SERVICES

    /** Set when the app went to the background; a finished sign-in clears it. */
    var wasBackgrounded: Boolean = false

    fun getPrefs(): SharedPreferences = AppPreferences.sharedPreferences()

    /**
     * The board tool for editors (Maestra: a board's exclusions and ranking, from its customise
     * sheet) is shown; turned on in the app's preferences ("maestra_enabled").
     */
    fun isMaestraEnabled(): Boolean = getPrefs().getBoolean(PREF_MAESTRA_ENABLED, false)

    /**
     * The commentary (counts and profile metrics) of the social ids [socialIds], handed to
     * [onResult] off the main thread; an empty result without a request when there are none, or
     * when the server can't be reached.
     */
    fun fetchCommentary(socialIds: List<String>, onResult: (CommentaryResult<FeedItem>) -> Unit) {
        if (socialIds.isEmpty()) {
            onResult(CommentaryResult())
            return
        }
        flapClient.service.getCommentary(socialIds, false)
            .subscribeOnIo()
            .subscribe({ onResult(it) }, { onResult(CommentaryResult()) })
    }

    /**
     * Fetches the social activity (likes, comments, flips, and whether the user liked it) of those
     * [items] that have one and whose last fetch expired ([FeedItem.shouldFetchActivity]); each
     * takes what the server sent ([FeedItem.setActivity]), kept for [ACTIVITY_MAX_AGE_MILLIS].
     */
    fun fetchActivity(items: List<FeedItem>) {
        val now = System.currentTimeMillis()
        val bySocialId = items.filter { it.canFetchActivity() && it.shouldFetchActivity(now) }
            .mapNotNull { item -> item.socialActivityId?.let { it to item } }.toMap()
        if (bySocialId.isEmpty()) return
        // A like or unlike the user makes after this asks may not be in the answer: it is kept.
        val likedWhenAsked = bySocialId.mapValues { it.value.isLiked() }
        flapClient.service.getCommentary(bySocialId.keys.toList(), true)
            .subscribeOnIo()
            .subscribe({ result ->
                runOnMainThread {
                    result.items.orEmpty().forEach { thread ->
                        val item = bySocialId[thread.id] ?: return@forEach
                        val liked = item.isLiked()
                        item.setActivity(thread, now + ACTIVITY_MAX_AGE_MILLIS)
                        if (liked != likedWhenAsked[thread.id]) item.setLiked(liked)
                    }
                }
            }, { })
    }

    /**
     * The JSON file [name] of the app's assets read as a [type]; null when there is no such asset
     * or it does not parse.
     */
    fun <T> parseAsset(context: Context, name: String, type: Class<T>): T? =
        try {
            context.assets.open(name).bufferedReader().use { flipboard.json.JsonParser.fromJson(it.readText(), type) }
        } catch (e: java.io.IOException) {
            null
        } catch (e: com.google.gson.JsonParseException) {
            null
        }

    /**
     * Marks [item] of [section] read: it shows as read from now on. A null item names no item and
     * changes nothing.
     */
    fun markItemRead(section: Section?, item: flipboard.model.FeedItem?) {
        item?.isRead = true
    }

    /** The internal issue tracker's client, for the internal tools (a stand-in: see jira.JiraClient). */
    val jiraClient: jira.JiraClient by lazy { jira.JiraClient() }

    /**
     * Saves the user's profile on the server (name, avatar image URL, bio and username); the
     * answer is the user's updated info.
     */
    fun updateProfile(name: String?, avatarUrl: String?, bio: String?, username: String?): pb.l_2<flipboard.model.UserInfo> =
        flapClient.service.updateAccountProfileDetails(name, avatarUrl, bio, username, false)

    /**
     * [url] with the app's identifying parameters added (device id, signed-in user, app version),
     * as the account help pages read them to tell who asks.
     */
    fun appendUrlParameters(url: String): String {
        val builder = android.net.Uri.parse(url).buildUpon()
        builder.appendQueryParameter("udid", getUdid())
        currentUser.uid?.let { builder.appendQueryParameter("userid", it) }
        builder.appendQueryParameter("ver", getInstalledVersion())
        builder.appendQueryParameter("device", deviceDescription)
        return builder.build().toString()
    }

    /**
     * The gesture tracker of the latest touch (a tracker makes itself current as its touch
     * starts); null before the first.
     */
    @Volatile
    var currentTouch: ads.SwipeGestureTracker? = null

    /**
     * True when the latest touch was flagged by its tracker as a horizontal fling (a swipe that
     * acts, e.g. closes the screen), so what it triggers skips finer steps (a web page's history).
     */
    val isCurrentTouchFlagged: Boolean
        get() = currentTouch?.flingDetected == true

    /** The number of pointers now down on the screen, as the app's screens report touches. */
    @Volatile
    var touchesDown: Int = 0

    /** True while the user has a finger on the screen (a gesture is still going on). */
    fun hasCurrentTouch(): Boolean = touchesDown > 0

    /** The store of per-user item state kept on the device (e.g. marking items unread). */
    val appStorage: AppStorage by lazy { AppStorage(this) }

    private val configServices = HashMap<String, flipboard.model.ConfigService>()

    /** The services the app's service list (the asset services.json) describes, e.g. how the user signs in to each. */
    private val listedServices: List<flipboard.model.ConfigService> by lazy {
        parseAsset(appContext, "services.json", Array<flipboard.model.ConfigService>::class.java)?.toList().orEmpty()
    }

    /** The address of [serviceId]'s badge picture (its configuration's icon); null when it has none. */
    fun getServiceIcon(serviceId: String?): String? = getConfigService(serviceId).icon

    /**
     * The configuration of the service whose site [domain] is ("soundcloud.com", "m.soundcloud.com"
     * -> "soundcloud"); null for no domain.
     */
    fun getConfigServiceByDomain(domain: String?): flipboard.model.ConfigService? {
        val labels = domain?.removeSuffix(".")?.split('.')?.filter { it.isNotEmpty() } ?: return null
        if (labels.isEmpty()) return null
        return getConfigService(if (labels.size >= 2) labels[labels.size - 2] else labels[0])
    }

    /**
     * The configuration of the service [serviceId] ("flipboard", "twitter", ...; null means
     * "flipboard"), made once and kept: as the app's service list (the asset services.json) describes
     * it, else a plain one. Only the app's own service supports liking and unliking.
     */
    fun getConfigService(serviceId: String?): flipboard.model.ConfigService = synchronized(configServices) {
        val id = serviceId ?: "flipboard"
        configServices.getOrPut(id) {
            listedServices.firstOrNull { it.id == id } ?: flipboard.model.ConfigService().apply {
                this.id = id
                supportsLike = id == "flipboard"
                supportsUnlike = id == "flipboard"
            }
        }
    }

    /**
     * The configuration of the service named [serviceName] ("twitter", "youtube", ...), as
     * [getConfigService] keeps it; null when no service is named.
     */
    fun getConfigServiceByName(serviceName: String?): flipboard.model.ConfigService? =
        serviceName?.let { getConfigService(it) }

    /** The current user's account changed (or how it is shown): the screens that show it bind it again. */
    fun publishUserUpdate() {
        User.globalEventBus.post(UserUpdateEvent(currentUser))
    }

    /**
     * The user's sections from [serviceName] count as out of date (as if never fetched), so each
     * is fetched again the next time it is shown: after a login to that service they show the
     * signed-in account's content.
     */
    fun refreshServiceSections(serviceName: String) {
        currentUser.sections.filter { it.service == serviceName }.forEach { it.lastUpdated = 0L }
    }

    /**
     * A login to [serviceName] succeeded with [userInfo] (from the login page or form; [navFrom]
     * says where it was opened from). When it is the current signed-in user, their accounts are
     * updated from it; else its user becomes the current user ([onUserLoggedIn]), whose sync runs
     * first. Then [onDone] gets this manager, the user's first section from that service (null
     * when they follow none) and the sync's data, if any.
     */
    fun loginUser(serviceName: String, userInfo: UserInfo, navFrom: String?, onDone: (FlipboardManager, Section?, Any?) -> Unit) {
        val info = userInfo.userInfo ?: userInfo
        val user = currentUser
        if (!user.isAnonymous && user.uid == info.userid) {
            user.updateMyServices(info.myServices)
            onDone(this, currentUser.sections.firstOrNull { it.service == serviceName }, null)
        } else {
            onUserLoggedIn(userInfo) { _, _, data ->
                onDone(this, currentUser.sections.firstOrNull { it.service == serviceName }, data)
            }
        }
    }

    /**
     * True when the content guide the user reads (their edition) is in the device's language, or
     * follows the device: topics, and tuning a feed by topic, are offered in that language only.
     */
    val isTopicLocaleMatch: Boolean
        get() {
            val edition = EditionManager.getEdition()
            if (edition == "use_system_default") return true
            val editionLanguage = java.util.Locale.forLanguageTag(edition.replace('_', '-')).language
            return editionLanguage.isEmpty() || editionLanguage == java.util.Locale.getDefault().language
        }

    /** The app's own people: a development (debuggable) build, which shows the internal tools. */
    val isFlipboardInternal: Boolean
        get() = util.DeviceInfo.debug

    /** Where a link that opened the app came from (e.g. "branch_deep_link"), for the first screens to report. */
    var pendingNavFrom: String? = null

    /** The link that opened the app, kept until the first screens have handled it. */
    var pendingUrl: String? = null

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

    /** The OS and device, for crash reports. */
    fun getSystemInfo(): String =
        "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}); ${Build.MANUFACTURER} ${Build.MODEL}"

    /** The screen's size and density and the layout in use, for crash reports. */
    fun getScreenInfo(): String {
        val metrics = resources.displayMetrics
        return "${metrics.widthPixels}x${metrics.heightPixels}px, density ${metrics.density}, " +
            if (isTablet) "tablet" else "phone"
    }

    /** The process's memory at the time of the report, for crash reports. */
    fun getCrashInfo(): String {
        val runtime = Runtime.getRuntime()
        val usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024
        return "memory used ${usedKb}KB of ${runtime.maxMemory() / 1024}KB, threads ${Thread.activeCount()}"
    }

    /** How the app is laid out: the phone's carousel and tabs, or the tablet's table of contents. */
    enum class NavigationStyle { PHONE, TABLET }

    fun getNavigationStyle(): NavigationStyle = if (isTablet) NavigationStyle.TABLET else NavigationStyle.PHONE

    /**
     * True in the companion briefing edition of the app, which shares this code; this build is the
     * reader app itself.
     */
    val isBoxerApp: Boolean get() = false

    /**
     * The partner layout (items open full-screen from a scale-up of the tapped tile): like
     * [isBoxerApp], a variant of the app that this build is not.
     */
    fun isSenecaLayout(): Boolean = false

    /**
     * A build for a store that allows no links into the app from outside (no invitations); this
     * build is not one.
     */
    fun isRestrictedBuild(): Boolean = false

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

    /** The templates a section's flipped pages are laid out with ([flipboard.gui.section.SectionPageFactory]). */
    val sectionPageTemplates: List<flipboard.model.SectionPageTemplate>
        get() = flipboard.gui.section.GroupStyle.scored

    /** The page template called [name]; null when there is none. */
    fun findTemplateByName(name: String): flipboard.model.SectionPageTemplate? =
        flipboard.gui.section.GroupStyle.all.firstOrNull { it.name == name }


    /**
     * The like/comment/flip/share bar groups its actions in the middle on a tablet's wide screen
     * instead of spreading them across it.
     */
    val shouldCenterCoreActions: Boolean get() = isTablet

    /** The app's layouts need a screen at least 320dp wide on its shorter side; smaller ones get a warning. */
    fun isScreenSupported(): Boolean = appContext.resources.configuration.smallestScreenWidthDp >= 320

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
        private const val PREF_MAESTRA_ENABLED = "maestra_enabled"
        private const val PREF_TUUID = "tuuid"
        private const val PREF_LAUNCH_COUNT = "launch_count"
        /** The outside services a user can sign in to with an account there (see ads.SignInManager.toSignInMethod). */
        private val SIGN_IN_SERVICES = setOf("googleplus", "twitter", "facebook", "samsung")

        /** How long an item's fetched social activity stands before it is fetched again. */
        const val ACTIVITY_MAX_AGE_MILLIS = 10 * 60 * 1000L

        private var current: FlipboardManager? = null

        @JvmStatic
        @get:JvmName("requireInstance")
        val instance: FlipboardManager
            get() = current ?: throw IllegalStateException("FlipboardManager is created by the Application")

        /** The manager, or null before the Application made it. */
        val instanceOrNull: FlipboardManager? get() = current

        @JvmStatic
        fun getInstance(): FlipboardManager = instance

        @JvmStatic
        fun instance(): FlipboardManager = instance

    }
}
