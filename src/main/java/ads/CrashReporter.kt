/*
 * Records a caught exception to Crashlytics, with the optional extra text and the foreground state
 * set as custom keys; CrashReporter offers the same call as a static method for Java.
 */
package ads

import util.AppLifecycle
import com.google.firebase.crashlytics.FirebaseCrashlytics

fun logNonFatal(throwable: Throwable, extraInfo: String? = null) {
    val crashlytics = FirebaseCrashlytics.getInstance()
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
