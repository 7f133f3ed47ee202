package sources

/**
 * Where a page opened in a web view was reached from. [flipboard.gui.FLWebView] sends
 * [referrerUrl] as the page's Referer header when a source is set.
 */
fun interface ReferrerSource {
    fun referrerUrl(): String
}
