package ads

import util.AppLifecycle
import com.google.firebase.crashlytics.FirebaseCrashlytics

fun logNonFatal(throwable: Throwable, extraInfo: String? = null) {
    // Crashlytics takes reports once Firebase is set up (its app configured); a build without a
    // Firebase configuration has none, and the error goes to the log instead.
    val context = flipboard.service.FlipboardManager.instanceOrNull?.appContext
    if (context == null || com.google.firebase.FirebaseApp.getApps(context).isEmpty()) {
        flipboard.util.Logger.defaultLogger.warn("non-fatal${extraInfo?.let { " ($it)" } ?: ""}: $throwable")
        return
    }
    val crashlytics = FirebaseCrashlytics.getInstance()
    // Custom keys persist across reports, so a null extraInfo leaves any earlier value attached.
    if (extraInfo != null) {
        crashlytics.setCustomKey("extraInfo", extraInfo)
    }

    crashlytics.setCustomKey("is_in_foreground", AppLifecycle.isInForeground())

    crashlytics.recordException(throwable)
}

object CrashReporter {
    @JvmStatic
    @JvmOverloads
    fun logNonFatal(throwable: Throwable, extraInfo: String? = null) = ads.logNonFatal(throwable, extraInfo)
}
