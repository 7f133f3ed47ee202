// Stand-in for the MRAID rich-media ad container (its JavaScript bridge is not served here; ads are
// not served here either). It shows the creative in a WebView; a link the creative opens goes to the
// matching native feature (browser, phone, SMS, video). The MRAID calls that need the bridge
// (expand, close) never happen.
package flipboard.mraid

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

class MraidView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /** What a creative may ask the device to do. */
    enum class MraidFeature { TEL, SMS, CALENDAR, STORE_PICTURE, INLINE_VIDEO }

    val webView: WebView = WebView(context)

    private var userAgentFormatter: ((String?) -> String)? = null
    private var supportedFeatures: Set<MraidFeature> = emptySet()
    private var openBrowser: ((String) -> Unit)? = null
    private var callTel: ((String) -> Unit)? = null
    private var sendSms: ((String) -> Unit)? = null
    private var playVideo: ((String) -> Unit)? = null
    private var onLoaded: (() -> Unit)? = null
    private var onExpanded: (() -> Unit)? = null
    private var onClosed: (() -> Unit)? = null
    private var lastScript: String? = null

    init {
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {}

            override fun onPageFinished(view: WebView, url: String?) {
                onLoaded?.invoke()
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleUrl(request.url.toString())
        }
    }

    private fun handleUrl(url: String): Boolean = when {
        url.startsWith("tel:") && MraidFeature.TEL in supportedFeatures -> { callTel?.invoke(url); true }
        url.startsWith("sms:") && MraidFeature.SMS in supportedFeatures -> { sendSms?.invoke(url); true }
        url.endsWith(".mp4") -> { playVideo?.invoke(url); true }
        url.startsWith("http://") || url.startsWith("https://") -> { openBrowser?.invoke(url); true }
        else -> false
    }

    fun setUserAgentFormatter(formatter: (String?) -> String) {
        userAgentFormatter = formatter
        webView.settings.userAgentString = formatter(webView.settings.userAgentString)
    }

    fun setSupportedFeatures(features: Set<MraidFeature>) {
        supportedFeatures = features
    }

    fun setMraidNativeFeatureOpenBrowser(handler: (String) -> Unit) { openBrowser = handler }

    fun setMraidNativeFeatureCallTel(handler: (String) -> Unit) { callTel = handler }

    fun setMraidNativeFeatureSendSms(handler: (String) -> Unit) { sendSms = handler }

    fun setMraidNativeFeaturePlayVideo(handler: (String) -> Unit) { playVideo = handler }

    fun setMraidViewLoaded(handler: () -> Unit) { onLoaded = handler }

    fun setMraidViewExpanded(handler: () -> Unit) { onExpanded = handler }

    fun setMraidViewClosed(handler: () -> Unit) { onClosed = handler }

    /** Shows the creative [script] (its HTML); [preembedded]: it carries its own measurement scripts. */
    fun load(script: String, preembedded: Boolean) {
        lastScript = script
        webView.settings.javaScriptEnabled = true
        webView.loadDataWithBaseURL(null, script, "text/html", "UTF-8", null)
    }

    fun reload() {
        lastScript?.let { load(it, false) }
    }

    /** Tears the creative down: its web content stops and the view is not used again. */
    fun destroy() {
        webView.destroy()
    }

    /** A back press while the creative is expanded; nothing is expanded here, so nothing to close. */
    fun onBackPressed() {
        onClosed?.invoke()
    }
}
