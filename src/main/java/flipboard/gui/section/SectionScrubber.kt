package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.core.R
import ui.ViewUtils

/**
 * The bar along the bottom of a section's flipped pages that shows how far into the section the
 * reader is: a track with a marker at the page shown of [pageCount].
 */
class SectionScrubber(context: Context) : View(context) {
    var pageCount: Int = 1

    private val trackPaint = Paint().apply { color = ViewUtils.getColor(context, R.color.gray_medium_light) }
    private val markerPaint = Paint().apply { color = ViewUtils.getColor(context, R.color.brand_red) }
    private val barHeight = resources.getDimensionPixelSize(R.dimen.item_space_mini)

    /** The height the pages leave for the scrubber. */
    val measuredChildHeight: Int get() = measuredHeight

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), barHeight)
    }

    /** Draws the scrubber at the bottom of [canvas] (a page being drawn) for page [pageIndex]. */
    fun drawScrubber(canvas: Canvas, pageIndex: Int) {
        val width = canvas.width.toFloat()
        val bottom = canvas.height.toFloat()
        val top = bottom - barHeight
        canvas.drawRect(0f, top, width, bottom, trackPaint)
        val count = pageCount.coerceAtLeast(1)
        val markerWidth = width / count
        val left = markerWidth * pageIndex.coerceIn(0, count - 1)
        canvas.drawRect(left, top, left + markerWidth, bottom, markerPaint)
    }
}
