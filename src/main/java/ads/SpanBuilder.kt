package ads

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.MetricAffectingSpan
import android.view.View
import android.widget.TextView
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.Section

/** Builds styled text: labels in a typeface, tappable labels, and text whose section names open their sections. */
object SpanBuilder {

    /** Appends [text] to [builder] carrying [span]; returns [builder]. */
    @JvmStatic
    fun appendSpan(builder: SpannableStringBuilder, text: CharSequence, span: Any): SpannableStringBuilder {
        val start = builder.length
        builder.append(text)
        builder.setSpan(span, start, builder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    /** Appends [text] to [builder] drawn in [typeface] (as is when null); returns [builder]. */
    @JvmStatic
    fun appendTypeface(builder: SpannableStringBuilder, text: CharSequence, typeface: Typeface?): SpannableStringBuilder =
        if (typeface == null) builder.append(text) else appendSpan(builder, text, TypefaceSpan(typeface))

    /**
     * [text] with every section it links (by the link's title, as written in the text) tappable in
     * [linkColor]: a tap opens the section, reported as coming from [navFrom] (in [section] and
     * [item] when given), or is handed to [onLinkClicked] instead. Null text gives "".
     */
    @JvmStatic
    fun formatText(
        text: String?,
        sectionLinks: List<FeedSectionLink>?,
        section: Section?,
        item: FeedItem?,
        navFrom: String,
        linkColor: Int,
        onLinkClicked: ((FeedSectionLink) -> Unit)?,
    ): CharSequence {
        if (text == null) return ""
        val result = SpannableStringBuilder(text)
        sectionLinks.orEmpty().forEach { link ->
            val title = link.title?.takeIf { it.isNotEmpty() } ?: return@forEach
            var index = text.indexOf(title)
            while (index >= 0) {
                result.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) {
                        if (onLinkClicked != null) {
                            onLinkClicked(link)
                        } else {
                            SectionLinkNavigator.create(link).open(widget.context, navFrom, section?.remoteId, item?.id)
                        }
                    }

                    override fun updateDrawState(paint: TextPaint) {
                        paint.color = linkColor
                        paint.isUnderlineText = false
                    }
                }, index, index + title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                index = text.indexOf(title, index + title.length)
            }
        }
        return result
    }

    /** Makes the tappable spans of [textView] respond to taps. */
    @JvmStatic
    fun enableLinks(textView: TextView) {
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private class TypefaceSpan(private val typeface: Typeface) : MetricAffectingSpan() {
        override fun updateDrawState(paint: TextPaint) {
            paint.typeface = typeface
        }

        override fun updateMeasureState(paint: TextPaint) {
            paint.typeface = typeface
        }
    }
}
