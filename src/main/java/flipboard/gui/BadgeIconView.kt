/*
 * Draws a filled circle with a thin white outline, centred behind the view's image. Callers can
 * change the fill color.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class BadgeIconView(context: Context, attrs: AttributeSet) : AppCompatImageView(context, attrs) {
    private val fillPaint: Paint
    private val strokePaint: Paint

    override fun onDraw(canvas: Canvas) {
        val x = width / 2f
        val y = height / 2f
        // The stroke is centred on the circle's edge, so subtracting its width keeps it inside the
        // view. A 40x30 view at density 2 gives a radius of 14, and the stroke reaches 15, which
        // is half the height.
        val size = Math.min(width, height) - strokePaint.strokeWidth
        val radius = size / 2f
        canvas.drawCircle(x, y, radius, fillPaint)
        canvas.drawCircle(x, y, radius, strokePaint)
        // The image is drawn after the circles, so it sits on top of them.
        super.onDraw(canvas)
    }

    /**
     * Only changes the paint, so the new color shows on the next draw.
     */
    fun setColor(color: Int) {
        fillPaint.color = color
    }

    init {
        fillPaint = Paint()
        fillPaint.style = Paint.Style.FILL
        fillPaint.color = 0xff000000.toInt()
        fillPaint.isAntiAlias = true
        strokePaint = Paint()
        strokePaint.style = Paint.Style.STROKE
        strokePaint.color = 0xffffffff.toInt()
        // One density unit, which is 1dp.
        strokePaint.strokeWidth = resources.displayMetrics.density
        strokePaint.isAntiAlias = true
    }
}
