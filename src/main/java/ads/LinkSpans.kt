package ads

import android.text.TextPaint
import android.text.style.URLSpan

/** Spans that make parts of a text into links. */
object LinkSpans {
    /** A web address in a text: drawn in [linkColor] without an underline, opened when tapped. */
    class UrlSpan(url: String, private val linkColor: Int) : URLSpan(url) {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = linkColor
            ds.isUnderlineText = false
        }
    }
}
