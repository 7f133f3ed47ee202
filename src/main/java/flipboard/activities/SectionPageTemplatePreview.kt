/*
 * A custom view that draws a scaled preview of a SectionPageTemplate for one orientation. It fills
 * a gray background, then draws each template area as an inset rectangle labelled from 1. Areas
 * are given as fractions of the view's size. onMeasure derives the height from the width using the
 * screen's aspect ratio, so the preview matches a portrait or landscape page. When available is
 * false, every area is light gray.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import util.DeviceInfo

@SuppressLint("ViewConstructor")
internal class SectionPageTemplatePreview(
        context: Context,
        private val template: SectionPageTemplate,
        private val portrait: Boolean,
        private val available: Boolean
) : View(context) {
    private val paint: Paint = Paint()
    /**
     * The position picks red, green or blue in turn, and each full cycle shifts the shade by 60
     * modulo 128. For example, 0 gives red 128, 3 gives red 188, 6 gives red 248 and 9 wraps to
     * red 180.
     */
    fun getColorForPosition(position: Int): Int {
        val colorIndex = position / 3 // 3 colors.
        val shade = 128 + (colorIndex * 60 % 128) // Brightness within the upper half of the range (128-255).
        return when (position % 3) {
            0 -> Color.rgb(shade, 0, 0)
            1 -> Color.rgb(0, shade, 0)
            2 -> Color.rgb(0, 0, shade)
            else -> Color.rgb(0, 0, shade)
        }
    }

    override fun onDraw(canvas: Canvas) {
        val width = width
        val height = height
        paint.color = Color.GRAY
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
        var position = 0
        for (area in template.getAreas(portrait)) {
            // The area's fractional coordinates are scaled by the view size; an x of 0.5 in a 400
            // px wide view gives a left edge of 200.
            val left = area.getX(portrait) * width
            val top = area.getY(portrait) * height
            val right = left + area.getWidth(portrait) * width
            val bottom = top + area.getHeight(portrait) * height
            paint.color = if (available) getColorForPosition(position) else Color.LTGRAY
            // Each rectangle is inset 2 px per side, so adjacent areas are separated by the gray
            // background.
            canvas.drawRect(left + 2, top + 2, right - 2,
                    bottom - 2, paint)
            paint.color = Color.WHITE
            // The position is incremented after the colour is chosen and before the label is
            // built, so colours start from index 0 while labels start at 1.
            position++
            val number = position.toString()
            // The text is centred horizontally by subtracting half its measured width. The
            // baseline is set half a text size below the area's middle.
            canvas.drawText(number,
                    left + (right - left) / 2 - paint.measureText(number) / 2,
                    top + (bottom - top) / 2 + paint.textSize / 2, paint)
        }
        super.onDraw(canvas)
    }

    /**
     * Only the width spec is used; the height is computed from it, and the height spec is ignored.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Show in the proper aspect ratio of portrait or landscape, according to which page is being previewed.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val screenHeight = DeviceInfo.screenHeight()
        val screenWidth = DeviceInfo.screenWidth()
        // The ratio is the long screen side over the short side, so it is always at least 1. On a
        // 1920x1080 screen it is about 1.78, which makes a 300 px wide preview 533 px tall in
        // portrait and 168 px in landscape.
        val screenRatio = screenHeight.coerceAtLeast(screenWidth).toFloat() / screenHeight.coerceAtMost(screenWidth)
        if (portrait) {
            setMeasuredDimension(width, (width * screenRatio).toInt())
        } else {
            setMeasuredDimension(width, (width / screenRatio).toInt())
        }
    }

    init {
        // 32 is scaled by the display density, so a density of 2.0 gives a 64 px text size.
        paint.textSize = 32 * resources.displayMetrics.density
        paint.typeface = FlipboardManager.instance.boldTypeface
        DeviceInfo.setupPaint(paint)
    }
}
