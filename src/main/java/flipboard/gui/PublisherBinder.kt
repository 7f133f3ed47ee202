package flipboard.gui

import android.webkit.WebChromeClient

/**
 * The chrome client of the app's web views ([FLWebView] sets it; screens such as the web page
 * fragment extend it for their progress bar and window closing).
 */
open class PublisherBinder : WebChromeClient()
