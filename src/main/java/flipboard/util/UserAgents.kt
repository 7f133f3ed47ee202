package flipboard.util

import android.os.Build

/** The User-Agent the app sends to its content server. */
object UserAgents {

    /** "Reader/[appVersion] (Android <release>; <manufacturer> <model>)". */
    @JvmStatic
    fun formatFlipboardAndroidUserAgent(appVersion: String): String =
        "Reader/$appVersion (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"
}
