package flipboard.gui.component

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R
import ui.ViewUtils

/**
 * The small label on an item whose content is behind the publisher's paywall; drawn light when it
 * lies over the item's picture ([setOverlay]).
 */
class PaywallIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var overlay = false
    /** The label's text size as laid out; the small variant shows it smaller. */
    private val regularTextSize = textSize

    init {
        setText(R.string.paywall_indicator)
        applyColors()
    }

    fun setOverlay(overlay: Boolean) {
        this.overlay = overlay
        applyColors()
    }

    /** Shows the label again as it stands now (when its page comes on screen). */
    fun refresh() {
        setText(R.string.paywall_indicator)
        applyColors()
    }

    /** Shows the label smaller (on small items), or at its regular size. */
    fun setUseSmallVariant(useSmallVariant: Boolean) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, if (useSmallVariant) regularTextSize * SMALL_VARIANT_SCALE else regularTextSize)
    }

    /** Takes the label away (its item is no longer shown); [refresh] shows it again. */
    fun clear() {
        text = null
    }

    private fun applyColors() {
        setTextColor(if (overlay) ViewUtils.getColor(context, R.color.white) else ViewUtils.getThemeColor(context, R.attr.textSecondary))
    }

    private companion object {
        const val SMALL_VARIANT_SCALE = 0.8f
    }
}
