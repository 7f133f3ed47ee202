package flipboard.app

import ads.ThemeManager
import android.app.Application
import android.os.Handler
import android.os.Looper
import http.ApplicationHook
import flipboard.io.RequestLog
import flipboard.service.FlipboardManager
import util.AppLifecycle

/**
 * The app's Application: creates the central [FlipboardManager] on the main thread at start-up.
 */
class FlipboardApplication : Application() {

    lateinit var flipboardManager: FlipboardManager

    /** Set by the app component's injection: starts crash reporting with its app secret. */
    lateinit var startupCallback: (Application, String) -> Unit

    /** Set by the app component's injection: the HTTP stack's start-up work. */
    lateinit var applicationHook: ApplicationHook

    override fun onCreate() {
        super.onCreate()
        AppLifecycle.init(this)
        val requestLog = RequestLog()
        flipboardManager = FlipboardManager(
            this,
            Handler(Looper.getMainLooper()),
            Thread.currentThread(),
            requestLog,
            listOf(requestLog.getInterceptor()),
        )
        flipboardManager.onAppStart()
        ThemeManager.applyTheme()
    }
}
