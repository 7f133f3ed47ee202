package flipboard.util

import android.os.SystemClock

/**
 * Counts the time a reader spends on web pages reached from an item's page in the article viewer
 * (detail.ContentPresenter): time counts only while the screen is shown ([start]/[stop]) and the
 * web view is away from the item's own page ([setAway]).
 */
class ReadTimer {

    /** What the article viewer reports about the pages its web view shows. */
    interface Callback {
        /** The web view moved to [url]; [isOriginalUrl] when it is the item's own page. */
        fun onUrlChanged(url: String, isOriginalUrl: Boolean)

        /** The loaded page was checked for reader mode: [isReaderDocumentValid] when it can be shown as plain text. */
        fun onReaderDocumentChecked(isReaderDocumentValid: Boolean)

        /** The reader followed a link off the item's page. */
        fun onWebEnter()

        /** The reader came back to the item's page after [timeSpent] ms on other pages. */
        fun onWebViewTimeSpent(timeSpent: Long)
    }

    private var shown = false
    private var away = false
    private var countingSince = 0L
    private var total = 0L

    /** The screen is shown. */
    fun start() {
        if (!shown) {
            pause()
            shown = true
            resume()
        }
    }

    /** The screen is hidden. */
    fun stop() {
        if (shown) {
            pause()
            shown = false
        }
    }

    /** The web view left ([away] true) or came back to (false) the item's page. */
    fun setAway(away: Boolean) {
        if (this.away != away) {
            pause()
            this.away = away
            resume()
        }
    }

    /** Counted time in milliseconds, including the running stretch. */
    fun elapsed(): Long = total + if (countingSince > 0) SystemClock.elapsedRealtime() - countingSince else 0

    private fun pause() {
        if (countingSince > 0) {
            total += SystemClock.elapsedRealtime() - countingSince
            countingSince = 0
        }
    }

    private fun resume() {
        if (shown && away) {
            countingSince = SystemClock.elapsedRealtime()
        }
    }
}
