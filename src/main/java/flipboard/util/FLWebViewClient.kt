package flipboard.util

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import flipboard.gui.FLWebView
import util.DeviceInfo

/**
 * The app's web view client ([FLWebView.setFlWebViewClient]): links with a store or app scheme
 * ([FLWebView.EXTERNAL_SCHEMES]) open in the app that handles them; the web view loads the rest.
 */
open class FLWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        openExternally(view, request.url)

    @Deprecated("Called only below API 24")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
        openExternally(view, Uri.parse(url))

    /** True when [uri] went to another app; false lets the web view load it. */
    protected open fun openExternally(view: WebView, uri: Uri): Boolean =
        uri.scheme in FLWebView.EXTERNAL_SCHEMES && DeviceInfo.openInExternalApp(view.context, uri)
}
