package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.core.text.HtmlCompat
import flipboard.core.R

/**
 * First launch cover of the app.
 */
class FirstLaunchCoverView constructor(
        context: Context,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    val continueButton: IconButton by bindView(R.id.first_launch_get_started_button)

    init {
        View.inflate(context, R.layout.first_launch_cover_brand, this)
        with(findViewById<FLPartialUnderlineTextView>(R.id.first_launch_cover_title)) {
            // Extract out the styled portion of the text that we want to underline.
            val title = context.getString(R.string.first_launch_cover_title_discover_and_share)
            // The title string holds HTML markup. The view shows the plain text and underlines
            // only the first span's range.
            val styledText = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY, null, null)
            text = styledText.toString()
            // Find the spans within the styled text and apply the underline to the first one.
            val spanList = styledText.getSpans(0, title.length, Object::class.java)
            if (spanList.isNotEmpty()) {
                val span = spanList[0]
                val spanStart = styledText.getSpanStart(span)
                val spanEnd = styledText.getSpanEnd(span)
                // An offset of -1 means the span is not attached, and no underline is set.
                if (spanStart != -1 && spanEnd != -1) {
                    setUnderlineLowerBound(spanStart)
                    setUnderlineUpperBound(spanEnd)
                }
            }
        }
    }
}
