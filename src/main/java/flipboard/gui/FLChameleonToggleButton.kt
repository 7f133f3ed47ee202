/*
 * Keeps its own checked flag and reports it as state_checked in the drawable state, so the tint
 * list set at construction picks the colour. setChecked and toggle only change that flag and
 * refresh the drawable state.
 */
package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import flipboard.core.R

/**
 * An icon toggle: its image is brand red when checked and grey when not. Taps do not toggle it;
 * its click listener decides.
 */
class FLChameleonToggleButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr), Checkable {

    private var checked = false

    init {
        // The first matching state set wins, and the empty set matches any state, so the checked
        // entry must come first.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val colors = intArrayOf(
            ContextCompat.getColor(context, R.color.brand_red),
            ContextCompat.getColor(context, R.color.nav_gray)
        )
        ImageViewCompat.setImageTintList(this, ColorStateList(states, colors))
    }

    override fun isChecked(): Boolean = checked

    override fun setChecked(checked: Boolean) {
        if (this.checked == checked) return
        this.checked = checked
        refreshDrawableState()
    }

    override fun toggle() {
        isChecked = !checked
    }

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // One extra slot is reserved so that mergeDrawableStates has room to add state_checked.
        val state = super.onCreateDrawableState(extraSpace + 1)
        if (checked) View.mergeDrawableStates(state, intArrayOf(android.R.attr.state_checked))
        return state
    }
}
