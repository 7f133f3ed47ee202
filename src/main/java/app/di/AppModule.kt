/*
 * Supplies the app's shared objects and callbacks. A few methods build plain instances, such as
 * the request log, clients and repositories around a FlapService. Most return lambdas or small
 * anonymous objects that read FlipboardManager.instance and its currentUser only when invoked, not
 * when created. So they see whichever user is current at call time, and they need the manager
 * singleton to exist by then. Several UI callbacks resolve an activity from a Context and silently
 * do nothing unless it is a FlipboardActivity.
 */
package app.di

import ads.BranchLinkHandler
import ads.CrashReporter
import ads.reporting.FlipUsageEvents
import android.content.Context
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import app.di.ServiceNameProvider
import app.launch.LoginResult
import app.altavo.login.AltavoRepository
import client.FlapClient
import com.flipboard.branch.BranchHelper
import com.flipboard.branch.BranchProvider
import com.flipboard.customFeed.WebdomainRepository
import com.flipboard.data.models.ValidSectionLink
import config.AppInfo
import config.DefaultAppInfo
import config.SettingsRepository
import config.SettingsRepositoryImpl
import customfeed.BoardRepository
import customfeed.SourcesRepository
import util.DeviceInfo
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.TopicItem
import flipboard.core.R
import flipboard.gui.section.AuthorTextBuilder
import flipboard.gui.section.SectionLinkNavigator
import flipboard.io.RequestLog
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceDialogs
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.SocialHelper
import logging.CrashLogger
import network.FlapService
import okhttp3.Interceptor
import prefs.PreferenceStore
import storage.DefaultPreferenceStore
import usage.UsageEventFactory
import user.UserRepository

object AppModule {

    /**
     * Returns the BranchLinkHandler object itself, so every caller shares that one instance.
     */
    fun provideBranchManager(): BranchHelper = BranchLinkHandler

    /**
     * Handler() with no argument binds to the calling thread's Looper, and Thread.currentThread()
     * is passed beside it. This must therefore run on a thread that has a Looper, normally the
     * main thread, or the Handler constructor throws.
     */
    fun createFlipboardService(
        appContext: Context,
        requestLogger: RequestLog,
        networkInterceptors: List<Interceptor>,
        branchProvider: BranchProvider,
        userRepository: UserRepository,
    ): FlipboardManager = FlipboardManager(
        appContext,
        Handler(),
        Thread.currentThread(),
        requestLogger,
        networkInterceptors,
        branchProvider,
        userRepository,
    )

    fun provideRequestLogger(): RequestLog = RequestLog()

    /**
     * The interceptor comes from the given RequestLog. Passing the same RequestLog here and to
     * createFlipboardService makes the interceptor feed the logger the manager holds.
     */
    fun provideNetworkInterceptor(requestLogger: RequestLog): Interceptor =
        requestLogger.getInterceptor()

    fun provideLocalStore(): PreferenceStore =
        DefaultPreferenceStore

    /**
     * Adapts CrashLogger to CrashReporter: each logError becomes a non-fatal report, with
     * extraInfo passed through unchanged, null included.
     */
    fun provideErrorLogger(): CrashLogger = object : CrashLogger {
        override fun logError(throwable: Throwable, extraInfo: String?) {
            CrashReporter.logNonFatal(throwable, extraInfo)
        }
    }

    /**
     * The lambda returns null when the item id is not found in the section, so no event is built.
     * The section lookup is typed non-null, so the section id is expected to resolve for the
     * current user.
     */
    fun provideUsageEventBuilder(): (UsageEvent.EventCategory, UsageEvent.EventAction, String, String) -> UsageEvent? =
        { eventCategory, eventAction, sectionId, itemId ->
            val section: Section = FlipboardManager.instance.currentUser.getSectionById(sectionId)
            section.findItem(itemId)?.let { feedItem ->
                UsageEventFactory.create(
                    eventCategory,
                    eventAction,
                    section,
                    feedItem,
                    feedItem.service
                )
            }
        }

    /**
     * Shows the confirm-email prompt only when the context resolves to a FlipboardActivity and the
     * "flipboard" account has a non-null email. In every other case the lambda does nothing and
     * reports nothing back.
     */
    fun provideFeedbackSender(): (Context, String?, String?, String, String) -> Unit =
        { context, email, topic, reason, navFrom ->
            val fBActivity = DeviceInfo.findActivity(context)
            (fBActivity as? FlipboardActivity)?.also { flipboardActivity ->
                val userService = FlipboardManager.instance.currentUser
                    .findAccount("flipboard")
                    ?.userService
                    ?.email
                // Despite its name, userService holds the account's email string, and the prompt
                // receives it as the fourth argument.
                if (userService != null) {
                    ServiceDialogs.showConfirmEmailPrompt(
                        flipboardActivity,
                        email,
                        topic,
                        userService,
                        reason,
                        navFrom
                    )
                }
            }
        }

    /**
     * socialActivityId only gates the fetch and is never passed on. If the section, the item or
     * that id is missing, the call is skipped.
     */
    fun provideSocialActivityPoster(): (sectionId: String, itemId: String) -> Unit =
        { sectionId, itemId ->
            val section: Section? =
                FlipboardManager.instance.currentUser.findSection(sectionId)
            val item: FeedItem? = section?.findItem(itemId)
            val socialActivityId: String? = item?.socialActivityId
            if (item != null && socialActivityId != null) {
                // Both callbacks are empty, so the fetched commentary and any error are dropped
                // here. Any effect has to come from fetchCommentary itself.
                FlipboardManager.instance.flapClient
                    .fetchCommentary(item)
                    .subscribe({}, {})
            }
        }

    /**
     * Each call re-reads the current user's magazines and converts them with FlipUsageEvents'
     * convertMagazine. Entries that convert to null are dropped, so the list can be shorter than
     * the source.
     */
    fun provideMagazines(): () -> List<com.flipboard.data.models.Magazine> = {
        FlipboardManager.instance.currentUser
            .magazines
            .mapNotNull { with(FlipUsageEvents) { it.convertMagazine() } }
    }

    /**
     * Same conversion as provideMagazines, applied to the contributor magazines instead.
     */
    fun provideContributorMagazines(): () -> List<com.flipboard.data.models.Magazine> = {
        FlipboardManager.instance.currentUser
            .contributorMagazines
            .mapNotNull { with(FlipUsageEvents) { it.convertMagazine() } }
    }

    fun provideServiceNameProvider(): ServiceNameProvider =
        object : ServiceNameProvider {
            // Returns null when there is no config service for the id, or when that service has no
            // name.
            override fun getDisplayName(serviceId: String): String? =
                FlipboardManager.instance.getConfigServiceByName(serviceId)
                    ?.name
        }

    fun provideIsServiceLoggedIn(): (String) -> Boolean =
        isServiceLoggedIn@{ service ->
            val currentUser = FlipboardManager.instance.currentUser
            // The labelled return exits only the lambda, yielding the user's login state for that
            // service.
            return@isServiceLoggedIn currentUser.isLoggedInToService(service)
        }

    fun provideServiceIdsSupplier(): () -> List<String> =
        {
            FlipboardManager.instance.currentUser.getServiceIds()
        }

    /**
     * Each lambda call starts a login flow and reports a plain success flag through onResult.
     */
    fun provideSignInAction()
    : (Context, String, String, (Boolean) -> Unit) -> Unit =
        call@{ context, service, navFrom, onResult ->
            val fBActivity = DeviceInfo.findActivity(context)
            val activity = fBActivity as? FlipboardActivity
            // Without a FlipboardActivity the lambda returns early and onResult is never called,
            // so a caller waiting on it gets no answer.
            if (activity == null) return@call
            // The app's own account opens the login screen; other services show their own login prompt.
            when (service) {
                "flipboard" -> AccountLoginActivity
                    .startForResult(
                        activity,
                        navFrom,
                        TopicItem(null)
                    ) { result: LoginResult ->
                        onResult(
                            result.isSignUpOrLoginCompleted
                        )
                    }

                else -> SocialHelper.loginToService(
                    activity,
                    FlipboardManager.instance.getConfigService(service),
                    object : SocialHelper.ServiceLoginListener {
                        // The ConfigService argument is ignored; only the success flag is
                        // forwarded.
                        override fun onServiceLogin(
                            succeed: Boolean,
                            cService: ConfigService,
                        ) {
                            onResult(succeed)
                        }
                    })
            }
        }

    /**
     * A new navigator is created for each link, and the caller's navFrom is passed straight to
     * open.
     */
    fun provideOpenSectionLink(): (Context, ValidSectionLink, String) -> Unit =
        { context, validSectionLink, navFrom ->
            SectionLinkNavigator.create(validSectionLink).open(context, navFrom)
        }

    /**
     * The context is captured once when the loader is built, and every later icon request uses
     * that same context.
     */
    fun provideServiceIconLoader(
        context: Context,
    ): (name: String, dimen: Int) -> Drawable =
        { name, dimen ->
            AuthorTextBuilder.getServiceIcon(
                context,
                name,
                dimen
            )
        }

    /**
     * Falls back to the localized your_profile string when there is no "flipboard" account or its
     * name is null.
     */
    fun provideProfileNameSupplier(context: Context): () -> String =
        {
            val currentUser = FlipboardManager.instance.currentUser
            val name = currentUser.findAccount("flipboard")?.name
            name ?: context.getString(R.string.your_profile)
        }

    /**
     * Returns the found account's serviceId, or null when no account matches the given id.
     */
    fun provideServiceNameResolver(): (String) -> String? =
        { serviceId ->
            val currentUser = FlipboardManager.instance.currentUser
            currentUser.findAccount(serviceId)?.serviceId
        }

    /**
     * Fires off a sync and returns at once. The outcome is only logged: a warning on error and an
     * info line on success. Callers get no result.
     */
    fun provideSyncUserAction(): () -> Unit =
        {
            val currentUser = FlipboardManager.instance.currentUser
            currentUser.syncUser(object : User.SyncUserCallback<Any?> {
                override fun onError(msg: String?) {
                    Logger.getDefault().warn("Error syncing user: $msg")
                }

                override fun onSuccess(result: Any?) {
                    Logger.getDefault().info("User synced: $result")
                }
            })
        }

    /**
     * Yields false when the "flipboard" account or its userService is missing, so an absent
     * account counts as unconfirmed.
     */
    fun provideEmailConfirmed(): () -> Boolean =
        {
            val currentUser = FlipboardManager.instance.currentUser
            currentUser.findAccount("flipboard")
                ?.userService
                ?.confirmedEmail ?: false
        }

    /**
     * Null when the "flipboard" account, its userService or its email is missing.
     */
    fun provideAccountEmail(): () -> String? =
        {
            val currentUser = FlipboardManager.instance.currentUser
            currentUser.findAccount("flipboard")
                ?.userService
                ?.email
        }

    /**
     * Reads AppSettings.current() on every call, so later settings changes are picked up.
     */
    fun provideCommunityGuidelinesUrl(): () -> String =
        {
            AppSettings.current()
                .communityGuidelinesURLString
        }

    /**
     * All three arguments may be null and are passed through to SocialHelper unchecked.
     */
    fun provideOpenUrlAction(): (String?, String?, String?) -> Unit =
        { serviceName, url, editorPickOrigin ->
            SocialHelper.openUrlInApp(
                serviceName,
                url,
                editorPickOrigin
            )
        }

    /**
     * These factories build a new instance on each call and cache nothing. Callers that need one
     * shared client or repository must keep the instance they receive.
     */
    fun provideFlapClient(flapService: FlapService): FlapClient =
        FlapClient(flapService)

    fun provideFlapUserClient(flapService: FlapService): BoardRepository =
        BoardRepository(flapService)

    /**
     * App name, version name and version code are fixed literals. The OS release, SDK level,
     * manufacturer and model are read from Build when this runs, and the three trailing flags are
     * always false.
     */
    fun provideAppInfo(): AppInfo =
        DefaultAppInfo(
            "flipboard",
            "4.3.28",
            5472,
            Build.VERSION.RELEASE,
            Build.VERSION.SDK_INT,
            Build.MANUFACTURER,
            Build.MODEL,
            false,
            false,
            false
        )

    /**
     * The base URL is fixed here; only the SharedPreferences come from the caller.
     */
    fun provideSettingsRepository(settingsSharedPrefs: SharedPreferences): SettingsRepository =
        SettingsRepositoryImpl(
            settingsSharedPrefs,
            "https://api.example",
        )

    fun provideCustomFeedRepository(): WebdomainRepository =
        WebdomainRepository()

    fun provideFlapSectionClient(flapService: FlapService): AltavoRepository = AltavoRepository(flapService)

    fun provideFlapAccountClient(flapService: FlapService): SourcesRepository = SourcesRepository(flapService)
}
