/*
 * Draws text under this span with its colour's alpha scaled by alphaPercent, while red, green and
 * blue stay unchanged.
 */
package ads

import android.graphics.Color
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance
import kotlin.math.roundToInt

class AlphaTextStyle(private val alphaPercent: Float) : CharacterStyle(), UpdateAppearance {
    override fun updateDrawState(ds: TextPaint) {
        val without = ds.color
        // Example: with alphaPercent 0.5, colour 0xC8112233 (alpha 200) becomes 0x64112233 (alpha
        // 100).
        ds.color = Color.argb(
            ((without ushr 24 and 255) * alphaPercent).roundToInt(),
            without ushr 16 and 255,
            without ushr 8 and 255,
            without and 255
        )
    }
}
