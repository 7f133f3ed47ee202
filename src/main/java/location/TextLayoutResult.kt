package location

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

/**
 * The image loader's round avatar look (withBorder / withDefaultBorder): crops the bitmap to the
 * largest centred circle and draws a ring of [borderThickness] pixels in [borderColor] around it
 * (none for a thickness of 0).
 */
class TextLayoutResult(private val borderThickness: Int, private val borderColor: Int) : Transformation {

    override fun transform(source: Bitmap): Bitmap {
        val size = minOf(source.width, source.height)
        val x = (source.width - size) / 2
        val y = (source.height - size) / 2
        val squared = Bitmap.createBitmap(source, x, y, size, size)
        // With alpha whatever the source's config, so the corners outside the circle stay clear.
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)
        if (borderThickness > 0) {
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = borderThickness.toFloat()
                color = borderColor
            }
            canvas.drawCircle(radius, radius, radius - borderThickness / 2f, ring)
        }
        if (squared !== source) {
            squared.recycle()
        }
        source.recycle()
        return result
    }

    override fun key(): String = "circle-border-$borderThickness-$borderColor"
}
