package ads

import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.TextView

/** Clickable links inside the app's text views. */
object LinkSpanUtils {

    /** Lets [textView]'s clickable spans take taps (it gets the link movement method once). */
    @JvmStatic
    fun enableLinkClicks(textView: TextView) {
        if (textView.movementMethod !is LinkMovementMethod) {
            textView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /** A link drawn in [color] without an underline; the color can change (light or dark text). */
    abstract class ColorLinkSpan(var color: Int) : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }
}
