package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import java.util.Locale

/**
 * Text that can flow around a box in one of its top corners, as an excerpt flows around an image:
 * the lines beside the box are narrowed by its width, the lines below it use the full width. Its
 * text can carry a language, which picks the locale used to break lines.
 */
class FLStaticTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    enum class FloatPosition { TOP_LEFT, TOP_RIGHT }

    private var floatPosition: FloatPosition? = null
    /** How wide the lines beside the box are. */
    private var besideWidth = 0
    private var floatHeight = 0

    /** The lines beside the box, then the lines below it, built by onMeasure. */
    private var besideLayout: StaticLayout? = null
    private var belowLayout: StaticLayout? = null

    private val floatActive: Boolean
        get() = floatPosition != null && besideWidth > 0 && floatHeight > 0

    /**
     * Keeps a box free in the [position] corner, [height] pixels tall: the lines beside it are
     * [besideWidth] wide (the rest of the width is the box). A null position removes the box.
     */
    fun setFloatPosition(position: FloatPosition?, besideWidth: Int, height: Int) {
        if (position == floatPosition && besideWidth == this.besideWidth && height == floatHeight) return
        floatPosition = position
        this.besideWidth = besideWidth
        floatHeight = height
        requestLayout()
        invalidate()
    }

    /** Sets [text], breaking its lines by the rules of [language] (an IETF tag such as "de"). */
    fun setTextAndLanguage(text: CharSequence?, language: String?) {
        if (Build.VERSION.SDK_INT >= 24) {
            textLocale = if (language.isNullOrBlank()) Locale.getDefault() else Locale.forLanguageTag(language)
        }
        setText(text)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        besideLayout = null
        belowLayout = null
        if (!floatActive) return
        val contentWidth = measuredWidth - compoundPaddingLeft - compoundPaddingRight
        val narrowWidth = minOf(besideWidth, contentWidth)
        val content = text ?: ""
        if (contentWidth <= 0 || narrowWidth <= 0 || content.isEmpty()) return

        val maxLines = maxLines.takeIf { it > 0 } ?: Int.MAX_VALUE
        val narrow = buildLayout(content, 0, content.length, narrowWidth)
        var besideLines = 0
        while (besideLines < narrow.lineCount && narrow.getLineTop(besideLines) < floatHeight && besideLines < maxLines) {
            besideLines++
        }
        val splitAt = if (besideLines < narrow.lineCount) narrow.getLineStart(besideLines) else content.length
        val beside = buildLayout(content, 0, splitAt, narrowWidth, besideLines)
        val below = if (splitAt < content.length && besideLines < maxLines) {
            buildLayout(content, splitAt, content.length, contentWidth, maxLines - besideLines)
        } else {
            null
        }
        besideLayout = beside
        belowLayout = below

        val textHeight = beside.height + (below?.height ?: 0)
        val wanted = compoundPaddingTop + compoundPaddingBottom + maxOf(textHeight, minHeight)
        setMeasuredDimension(measuredWidth, resolveSize(wanted, heightMeasureSpec))
    }

    private fun buildLayout(content: CharSequence, start: Int, end: Int, width: Int, maxLines: Int = Int.MAX_VALUE): StaticLayout =
        StaticLayout.Builder.obtain(content, start, end, paint, width)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
            .setIncludePad(includeFontPadding)
            .setMaxLines(maxLines)
            .setEllipsize(if (maxLines != Int.MAX_VALUE) ellipsize else null)
            .setTextDirection(textDirectionHeuristic)
            .build()

    override fun onDraw(canvas: Canvas) {
        val beside = besideLayout
        if (!floatActive || beside == null) {
            super.onDraw(canvas)
            return
        }
        paint.color = currentTextColor
        paint.drawableState = drawableState
        val save = canvas.save()
        canvas.translate(compoundPaddingLeft.toFloat(), compoundPaddingTop.toFloat())
        val besideLeft = if (floatPosition == FloatPosition.TOP_LEFT) (width - compoundPaddingLeft - compoundPaddingRight - beside.width).toFloat() else 0f
        canvas.translate(besideLeft, 0f)
        beside.draw(canvas)
        canvas.translate(-besideLeft, beside.height.toFloat())
        belowLayout?.draw(canvas)
        canvas.restoreToCount(save)
    }
}
