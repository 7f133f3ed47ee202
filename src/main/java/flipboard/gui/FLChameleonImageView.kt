package flipboard.gui

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import flipboard.core.R

/**
 * An icon that takes its colour from where it sits: its image is tinted with the default colour,
 * or with white over dark (inverted) backgrounds, and the change can fade.
 */
class FLChameleonImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    @ColorInt
    private var defaultColor: Int = ContextCompat.getColor(context, R.color.nav_gray)
    @ColorInt
    private val invertedColor: Int = ContextCompat.getColor(context, R.color.white)
    private var inverted = false
    private var colorAnimator: ValueAnimator? = null

    /** The colour for normal backgrounds, by resource; 0 until set. */
    @ColorRes
    var defaultColorResource: Int = 0
        set(value) {
            field = value
            if (value != 0) setDefaultColor(ContextCompat.getColor(context, value))
        }

    init {
        applyTint(defaultColor)
    }

    fun setDefaultColor(@ColorInt color: Int) {
        defaultColor = color
        if (!inverted) {
            colorAnimator?.cancel()
            applyTint(color)
        }
    }

    /** White when [inverted], else the default colour; with [animate] the colour fades over. */
    fun setInverted(inverted: Boolean, animate: Boolean) {
        this.inverted = inverted
        val target = if (inverted) invertedColor else defaultColor
        colorAnimator?.cancel()
        val current = ImageViewCompat.getImageTintList(this)?.defaultColor
        if (animate && current != null && current != target) {
            colorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), current, target).apply {
                addUpdateListener { applyTint(it.animatedValue as Int) }
                start()
            }
        } else {
            applyTint(target)
        }
    }

    private fun applyTint(@ColorInt color: Int) {
        ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(color))
    }
}
