package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import flipboard.core.R

/**
 * A flat horizontal bar: the track across the whole view and, over it from the left, the part
 * done, [progress] per cent of the width.
 */
class FLProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val trackPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.white_30) }
    private val progressPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.brand_red) }
    private val defaultHeight = (resources.displayMetrics.density * 3).toInt()

    /** 0 to 100; values outside are drawn as the nearest end. */
    var progress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(defaultHeight, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, w, h, trackPaint)
        canvas.drawRect(0f, 0f, w * progress.coerceIn(0f, 100f) / 100f, h, progressPaint)
    }
}
