package flipboard.gui

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text tab of a tab strip. The strip's indicator slides under the tabs; the part of this tab's
 * text above the indicator (from startX to endX, in this view's coordinates) is drawn in the
 * selected colour and the rest in the unselected one, so the colour follows the indicator.
 */
class TabTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var unselectedColor = 0
    private var selectedColor = 0
    private var selectedStartX = 0
    private var selectedEndX = 0
    private var hasSelectionColors = false

    fun setTextSizeWithUnit(unit: Int, size: Int) {
        setTextSize(unit, size.toFloat())
    }

    fun updateSelectionColors(unselectedColor: Int, selectedColor: Int, startX: Int, endX: Int) {
        if (hasSelectionColors && this.unselectedColor == unselectedColor && this.selectedColor == selectedColor &&
            selectedStartX == startX && selectedEndX == endX
        ) return
        hasSelectionColors = true
        this.unselectedColor = unselectedColor
        this.selectedColor = selectedColor
        selectedStartX = startX
        selectedEndX = endX
        updateShader()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (hasSelectionColors) updateShader()
    }

    /**
     * A hard-edged horizontal gradient on the text paint: unselected colour outside the indicator's
     * span, selected colour inside it. The paint's shader wins over the text colour.
     */
    private fun updateShader() {
        val w = width.toFloat()
        if (w <= 0f) return
        val start = (selectedStartX.toFloat() / w).coerceIn(0f, 1f)
        val end = (selectedEndX.toFloat() / w).coerceIn(start, 1f)
        // The text is drawn after the canvas moves by the left padding, so the gradient starts there.
        val offset = -totalPaddingLeft.toFloat()
        paint.shader = LinearGradient(
            offset, 0f, offset + w, 0f,
            intArrayOf(unselectedColor, unselectedColor, selectedColor, selectedColor, unselectedColor, unselectedColor),
            floatArrayOf(0f, start, start, end, end, 1f),
            Shader.TileMode.CLAMP
        )
        invalidate()
    }
}
