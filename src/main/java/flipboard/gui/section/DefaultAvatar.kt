/*
 * Paints a circle filling a new square bitmap, draws the initial over it when there is one, and
 * wraps the bitmap as a drawable.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import flipboard.core.R

/**
 * The avatar of a person without a picture: their initial ([name]'s first letter, upper case) in
 * white on a round brand-coloured disc, [sizePx] square.
 */
fun createDefaultDrawable(context: Context, name: String?, sizePx: Int): Drawable {
    // A size of zero or less becomes 1, because Bitmap.createBitmap rejects non-positive
    // dimensions.
    val size = sizePx.coerceAtLeast(1)
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.brand_red) }
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, disc)
    // Leading spaces are trimmed first; a null or blank name gives null, and then only the disc is
    // drawn.
    val initial = name?.trim()?.firstOrNull()?.uppercaseChar()?.toString()
    if (initial != null) {
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = ContextCompat.getColor(context, R.color.white)
            textSize = size * 0.5f
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        // drawText places text by its baseline, and ascent is negative, so this centres the glyphs
        // vertically: with size 100, ascent -40 and descent 10, the baseline is 50 + 15 = 65.
        val baseline = size / 2f - (text.descent() + text.ascent()) / 2f
        canvas.drawText(initial, size / 2f, baseline, text)
    }
    return BitmapDrawable(context.resources, bitmap)
}
