package flipboard.gui.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import flipboard.core.R
import ui.ViewUtils

/**
 * The small label on an item whose content is behind the publisher's paywall; drawn light when it
 * lies over the item's picture ([setOverlay]).
 */
class PaywallIndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    private var overlay = false

    init {
        setText(R.string.paywall_indicator)
        applyColors()
    }

    fun setOverlay(overlay: Boolean) {
        this.overlay = overlay
        applyColors()
    }

    /** The smaller label of the small item rows. */
    fun setUseSmallVariant(small: Boolean) {
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, if (small) 10f else 12f)
    }

    /** The row no longer shows a paywalled item: the label goes. */
    fun clear() {
        visibility = GONE
        setOverlay(false)
    }

    /** Shows the label again as it stands now (when its page comes on screen). */
    fun refresh() {
        setText(R.string.paywall_indicator)
        applyColors()
    }

    private fun applyColors() {
        setTextColor(if (overlay) ViewUtils.getColor(context, R.color.white) else ViewUtils.getThemeColor(context, R.attr.textSecondary))
    }
}
