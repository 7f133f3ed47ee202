package ads

import android.graphics.Paint
import android.graphics.Typeface

/** Estimates of how text lays out, for choosing a text size before the text is set. */
object TextLayoutUtils {
    /**
     * Whether [textLength] characters in [typeface] at [fontSizePx] fit in [width] x [height]
     * pixels within [maxLines] lines, each line [lineSpacing] times the font size tall: the
     * characters are taken at the typeface's average width (that of the lower-case alphabet).
     */
    @JvmStatic
    fun fits(lineSpacing: Double, width: Int, height: Int, textLength: Int, maxLines: Int, fontSizePx: Int, typeface: Typeface?): Boolean {
        if (textLength <= 0) return true
        if (width <= 0 || height <= 0) return false
        val paint = Paint().apply {
            this.typeface = typeface
            textSize = fontSizePx.toFloat()
        }
        val averageCharWidth = paint.measureText(ALPHABET) / ALPHABET.length
        val charsPerLine = (width / averageCharWidth).toInt().coerceAtLeast(1)
        val lines = (textLength + charsPerLine - 1) / charsPerLine
        return lines <= maxLines && lines * fontSizePx * lineSpacing <= height
    }

    private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz"
}
