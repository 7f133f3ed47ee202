package flipboard.app

import ads.AdjustTracker
import ads.HelpshiftManager
import ads.ThemeManager
import android.app.Application
import app.di.AppComponent
import app.di.ComscoreHelper
import app.di.DaggerAppComponent
import appcontext.ApplicationContextModule
import dagger.hilt.internal.GeneratedComponentManager
import http.ApplicationHook
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import util.AppLifecycle

/**
 * The app's Application: builds the app's dependency graph ([DaggerAppComponent]) and injects
 * itself through it, which creates the central [FlipboardManager] on the main thread (AppModule's
 * createFlipboardService), then starts what the app needs at start-up. It hands the component out
 * as its generated component, so the activities and fragments build theirs from it
 * (app.di.ComponentManagers).
 */
open class FlipboardApplication : Application(), GeneratedComponentManager<AppComponent> {

    /** The app's dependency graph, built once in [onCreate]. */
    lateinit var component: AppComponent
        private set

    /** Set by the app component's injection. */
    lateinit var flipboardManager: FlipboardManager

    /** Set by the app component's injection: starts crash reporting with its app secret. */
    lateinit var startupCallback: (Application, String) -> Unit

    /** Set by the app component's injection: the HTTP stack's start-up work. */
    lateinit var applicationHook: ApplicationHook

    override fun onCreate() {
        super.onCreate()
        AppLifecycle.init(this)
        component = DaggerAppComponent.builder()
            .applicationContextModule(ApplicationContextModule(this))
            .build()
        component.injectFlipboardApplication(this)
        applicationHook.onApplicationCreated(this)
        flipboardManager.onAppStart()
        HelpshiftManager.initialize(this)
        ThemeManager.applyTheme()
        startServices()
    }

    /**
     * The attribution (Adjust), analytics (Comscore) and crash-report (AppCenter) services start
     * when the app's settings give their key: the code holds none, so by default each stays off
     * and nothing goes to its servers. Each started one is told of every new current user.
     */
    private fun startServices() {
        fun setting(key: String) = AppPreferences.sharedPreferences().getString(key, null)?.takeIf { it.isNotEmpty() }
        setting("adjust_app_token")?.let {
            AdjustTracker.initialize(this, it)
            flipboardManager.userChangeListeners += { user -> AdjustTracker.addUid(user.uid) }
        }
        if (ComscoreHelper.publisherId.isNotEmpty()) {
            ComscoreHelper.start(this)
            flipboardManager.userChangeListeners += { user -> ComscoreHelper.onUserUpdated(user.uid.orEmpty(), user.isLoggedIn) }
        }
        setting("crash_reports_app_secret")?.let { startupCallback(this, it) }
    }

    override fun generatedComponent(): AppComponent = component
}
