/*
 * Measures an ad shown in a WebView through a delegate from AdsSdk.createWebViewDelegate. The
 * constructor is private, so the factory is the only way in, and it returns null when the SDK is
 * not ready or creation throws.
 */
package app.ads

import android.webkit.WebView
import flipboard.ads.AdsSdk
import measurement.AdDelegate

class WebViewNativeAd private constructor(adWebView: WebView) : BaseAdController() {

    override val adDelegate: AdDelegate = AdsSdk.createWebViewDelegate(adWebView)

    companion object WebViewNativeAdFactory {

        fun create(adWebView: WebView): WebViewNativeAd? = try {
            if (AdsSdk.isReady()) {
                WebViewNativeAd(adWebView)
            } else {
                null
            }
        } catch (e: Exception) {
            AdsSdk.errorHandler(e, null)
            null
        }

    }

}
