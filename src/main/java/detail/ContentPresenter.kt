package detail

import android.app.Activity
import android.graphics.Bitmap
import android.webkit.WebView
import flipboard.gui.FLWebView
import flipboard.gui.PublisherBinder
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.FLWebViewClient
import flipboard.util.ReadTimer
import org.json.JSONObject

/**
 * Shows an item's page (or a bare URL) in the article viewer's [FLWebView]: reports load progress
 * to the [Listener], URL changes and reader-mode checks to the [ReadTimer.Callback], counts the
 * time spent on pages reached from the item's page ([timer]), and switches the page to a plain
 * reader layout ([toggleReaderMode]). Built with a URL it opens nothing until [load] is called.
 */
class ContentPresenter(
    private val activity: Activity,
    private val webView: FLWebView,
    private val section: Section?,
    private val callback: ReadTimer.Callback
) {
    /** Load progress of the web view. */
    interface Listener {
        fun onLoadStarted()

        fun onProgressChanged(newProgress: Int)
    }

    private val timer = ReadTimer()
    private var listener: Listener? = null
    private var originalUrl: String? = null
    private var currentUrl: String? = null
    private var awayFromOriginal = false
    private var elapsedAtWebEnter = 0L
    private var readerModeActive = false

    /** Opens [item]'s page, which counts as the original page. */
    constructor(activity: Activity, webView: FLWebView, section: Section?, item: FeedItem?, callback: ReadTimer.Callback) :
        this(activity, webView, section, callback) {
        val url = item?.webUrl
        if (url != null) {
            load(url)
        }
    }

    init {
        webView.setFlWebViewClient(PageClient())
        webView.webChromeClient = ProgressClient()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /** Loads [url] as the original page. */
    fun load(url: String) {
        originalUrl = url
        webView.loadUrl(url)
    }

    fun webView(): FLWebView? = webView

    /** The URL the web view shows now, or the one being loaded. */
    fun currentUrl(): String? = currentUrl ?: originalUrl

    fun timer(): ReadTimer? = timer

    /**
     * Back first leaves reader mode, then goes back in the web view's history; false when there is
     * nowhere to go back to.
     */
    fun onBackPressed(): Boolean {
        if (readerModeActive) {
            toggleReaderMode()
            return true
        }
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    /** Shows the page as plain text (title, paragraphs, images), or the page itself again. */
    fun toggleReaderMode() {
        if (readerModeActive) {
            readerModeActive = false
            webView.reload()
        } else {
            readerModeActive = true
            webView.evaluateJavascript(READER_MODE_SCRIPT, null)
        }
    }

    private fun onUrlChanged(url: String) {
        if (url == currentUrl) {
            return
        }
        currentUrl = url
        val isOriginal = isSamePage(url, originalUrl)
        if (!isOriginal && !awayFromOriginal) {
            awayFromOriginal = true
            elapsedAtWebEnter = timer.elapsed()
            timer.setAway(true)
            callback.onWebEnter()
        } else if (isOriginal && awayFromOriginal) {
            awayFromOriginal = false
            timer.setAway(false)
            callback.onWebViewTimeSpent(timer.elapsed() - elapsedAtWebEnter)
        }
        callback.onUrlChanged(url, isOriginal)
    }

    private fun checkReaderDocument(view: WebView) {
        view.evaluateJavascript(READER_CHECK_SCRIPT) { result ->
            if (!activity.isFinishing) {
                callback.onReaderDocumentChecked(result == "true")
            }
        }
    }

    private inner class PageClient : FLWebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            readerModeActive = false
            listener?.onLoadStarted()
            onUrlChanged(url)
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            onUrlChanged(url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            checkReaderDocument(view)
        }
    }

    private inner class ProgressClient : PublisherBinder() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            listener?.onProgressChanged(newProgress)
        }
    }

    companion object {
        /** Two URLs are one page when they differ at most in their fragment or a trailing slash. */
        private fun isSamePage(a: String?, b: String?): Boolean {
            if (a == null || b == null) return false
            fun strip(url: String) = url.substringBefore('#').trimEnd('/')
            return strip(a) == strip(b)
        }

        /** A page can be read in reader mode when its main text runs to 3 paragraphs and 500 characters or more. */
        private const val READER_CHECK_SCRIPT = """
            (function() {
              var ps = document.querySelectorAll('p');
              var count = 0, length = 0;
              for (var i = 0; i < ps.length; i++) {
                var t = ps[i].innerText.trim();
                if (t.length > 40) { count++; length += t.length; }
              }
              return count >= 3 && length >= 500;
            })();
        """

        /**
         * Replaces the page with its title and the headings, paragraphs, quotes and images of the
         * element that holds most of its paragraphs, in one readable column.
         */
        private val READER_MODE_SCRIPT = """
            (function() {
              var best = null, bestCount = 0;
              var ps = document.querySelectorAll('p');
              var counts = new Map();
              for (var i = 0; i < ps.length; i++) {
                var parent = ps[i].parentElement;
                if (!parent) continue;
                var c = (counts.get(parent) || 0) + ps[i].innerText.length;
                counts.set(parent, c);
                if (c > bestCount) { bestCount = c; best = parent; }
              }
              if (!best) return;
              var title = document.querySelector('h1');
              var html = '<h1>' + (title ? title.innerText : document.title).replace(/&/g, '&amp;').replace(/</g, '&lt;') + '</h1>';
              var parts = best.querySelectorAll('p, h2, h3, blockquote, img');
              for (var j = 0; j < parts.length; j++) {
                var el = parts[j];
                if (el.tagName === 'IMG') {
                  if (el.src) html += '<img src="' + el.src + '">';
                } else {
                  var tag = el.tagName.toLowerCase();
                  html += '<' + tag + '>' + el.innerText.replace(/&/g, '&amp;').replace(/</g, '&lt;') + '</' + tag + '>';
                }
              }
              document.head.innerHTML = '<meta name="viewport" content="width=device-width, initial-scale=1">' +
                '<style>' + ${JSONObject.quote(READER_CSS)} + '</style>';
              document.body.innerHTML = '<article>' + html + '</article>';
              window.scrollTo(0, 0);
            })();
        """

        private const val READER_CSS =
            "body{margin:0;padding:16px;background:#FFFFFF;color:#212121;font-family:serif;font-size:19px;line-height:1.6}" +
                "article{max-width:680px;margin:0 auto}h1{font-family:sans-serif;font-size:26px;line-height:1.25}" +
                "h2,h3{font-family:sans-serif}img{max-width:100%;height:auto}" +
                "blockquote{margin:0;padding-left:12px;border-left:3px solid #999999;color:#666666}" +
                "@media (prefers-color-scheme: dark){body{background:#121212;color:#EEEEEE}}"
    }
}
