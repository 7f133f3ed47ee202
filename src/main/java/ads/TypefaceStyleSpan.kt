package ads

import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Span that applies the provided typeface to the owner.
 */
class TypefaceStyleSpan(private val typeface: Typeface) : MetricAffectingSpan() {

    /**
     * Apply the typeface to the `paint`
     */
    private fun applyTypeface(paint: TextPaint, typeface: Typeface) {
        val oldStyle = paint.typeface?.style ?: 0
        // Derive the fake style bits that we have to set manually
        val fakeStyle = oldStyle and typeface.style.inv()
        // Style bits the old typeface had but the new one lacks are faked. For example,
        // BOLD_ITALIC (3) over a BOLD (1) face leaves ITALIC, so only skew is applied.
        if (fakeStyle and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (fakeStyle and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }

        // Set the typeface
        paint.typeface = typeface
    }

    /**
     * Applied the same way when measuring and drawing, so widths match the drawn text.
     */
    override fun updateDrawState(tp: TextPaint) {
        applyTypeface(tp, typeface)
    }

    override fun updateMeasureState(p: TextPaint) {
        applyTypeface(p, typeface)
    }
}
