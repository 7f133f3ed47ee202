package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import flipboard.core.R

/**
 * Text with a thick brand-coloured underline under one range of it, from the lower bound
 * (inclusive) to the upper bound (exclusive) character offsets. The line follows the range across
 * line breaks. With no valid range nothing is underlined.
 */
class FLPartialUnderlineTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var lowerBound = -1
    private var upperBound = -1
    private val underlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.brand_red)
        style = Paint.Style.FILL
    }
    private val underlineThickness = resources.displayMetrics.density * 4

    fun setUnderlineLowerBound(offset: Int) {
        lowerBound = offset
        invalidate()
    }

    fun setUnderlineUpperBound(offset: Int) {
        upperBound = offset
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val layout = layout
        val length = text?.length ?: 0
        if (layout != null && lowerBound in 0 until upperBound && upperBound <= length) {
            val save = canvas.save()
            canvas.translate(totalPaddingLeft.toFloat(), totalPaddingTop.toFloat())
            val firstLine = layout.getLineForOffset(lowerBound)
            val lastLine = layout.getLineForOffset(upperBound)
            for (line in firstLine..lastLine) {
                val start = if (line == firstLine) layout.getPrimaryHorizontal(lowerBound) else layout.getLineLeft(line)
                val end = if (line == lastLine) layout.getPrimaryHorizontal(upperBound) else layout.getLineRight(line)
                val baseline = layout.getLineBaseline(line).toFloat()
                // The line sits just below the baseline, under the letters but above descenders' ends.
                canvas.drawRect(minOf(start, end), baseline + underlineThickness / 2, maxOf(start, end), baseline + underlineThickness * 1.5f, underlinePaint)
            }
            canvas.restoreToCount(save)
        }
        super.onDraw(canvas)
    }
}
