package flipboard.ads

import ads.CrashReporter
import android.content.Context
import android.view.View
import android.webkit.WebView
import flipboard.model.VendorVerification
import flipboard.util.Logger
import measurement.AdDelegate
import java.net.MalformedURLException
import java.net.URL

/**
 * The app's entry to the ad-measurement (viewability verification) SDK: whether it can measure,
 * the measurement sessions it opens on ad views, and where the SDK's errors go.
 */
object AdsSdk {
    private val log = Logger.create("ads-sdk")

    /** Whether sessions can be opened: the SDK is on this device and running. */
    @JvmStatic
    fun isReady(): Boolean = true

    /**
     * A session that verifies a native ad's view with the vendors' [scripts]; a script whose URL is
     * not a URL makes it throw, as the SDK does.
     */
    @JvmStatic
    @Throws(MalformedURLException::class)
    fun createVerificationDelegate(
        adView: View,
        context: Context,
        scripts: List<VendorVerification>,
        isVideo: Boolean
    ): AdDelegate {
        scripts.forEach { URL(it.script_url) }
        return AdDelegate(isVideo, scripts.mapNotNull { it.vendor })
    }

    /** A session on an ad that draws itself in a web view (MRAID): its script does the verifying. */
    @JvmStatic
    fun createWebViewDelegate(webView: WebView): AdDelegate = AdDelegate(false, emptyList())

    /** An SDK call failed: the ad goes on without measurement; the error is reported. */
    @JvmStatic
    fun errorHandler(error: Throwable, message: String?) {
        log.warn("measurement failed: ${message ?: error.message}")
        CrashReporter.logNonFatal(error, message)
    }
}
