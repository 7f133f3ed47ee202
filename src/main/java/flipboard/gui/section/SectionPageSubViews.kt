package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import flipboard.core.R
import flipboard.gui.section.item.StatusItemViewContract
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import ui.ViewUtils

/**
 * What a section page draws over its items: the dividers between the template's areas (a line
 * along each inner edge of an area). A full-bleed page has none. In landscape the areas' landscape
 * shapes are used ([setSubViewsOrientation]).
 */
class SectionPageSubViews(context: Context) : View(context) {
    private var template: SectionPageTemplate? = null
    private var areaCount = 0
    private var fullBleed = false
    private var landscape = false
    private val dividerPaint = Paint().apply {
        color = ViewUtils.getColor(context, R.color.gray_medium_light)
        strokeWidth = resources.displayMetrics.density
    }

    /** The page is full: its [template], with one item view of [viewHolders] an area. */
    fun setup(template: SectionPageTemplate, items: List<FeedItem>, viewHolders: List<StatusItemViewContract>, fullBleed: Boolean) {
        this.template = template
        this.areaCount = minOf(viewHolders.size, items.size)
        this.fullBleed = fullBleed
        invalidate()
    }

    fun setSubViewsOrientation(landscape: Boolean) {
        if (this.landscape != landscape) {
            this.landscape = landscape
            invalidate()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val template = template ?: return
        if (fullBleed) return
        val areas = template.getAreas(landscape)
        val w = width.toFloat()
        val h = height.toFloat()
        for (i in 0 until minOf(areaCount, areas.size)) {
            val area = areas[i]
            val x = area.getX(landscape) * w
            val y = area.getY(landscape) * h
            val right = x + area.getWidth(landscape) * w
            val bottom = y + area.getHeight(landscape) * h
            if (x > 0f) canvas.drawLine(x, y, x, bottom, dividerPaint)
            if (y > 0f) canvas.drawLine(x, y, right, y, dividerPaint)
        }
    }
}
