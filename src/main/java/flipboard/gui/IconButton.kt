package flipboard.gui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.ViewCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

/**
 * The app's filled button, with an optional icon (the compound drawables of its XML), a background
 * tint set from code, and a busy state: [showProgress] swaps the label for a progress text with a
 * spinner before it and stops taps until [hideProgress] brings the label back.
 */
class IconButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    private var inProgress = false
    private var labelBeforeProgress: CharSequence? = null
    private var startDrawableBeforeProgress: Drawable? = null
    private var spinner: CircularProgressDrawable? = null

    fun setBackgroundTintColor(color: Int) {
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(color))
    }

    /**
     * Shows the spinner and [progressText] (the current label when null) and makes the button
     * unclickable. Calling it again only changes the text.
     */
    fun showProgress(progressText: CharSequence?) {
        if (!inProgress) {
            inProgress = true
            labelBeforeProgress = text
            val drawables = compoundDrawablesRelative
            startDrawableBeforeProgress = drawables[0]
            val size = textSize.toInt().coerceAtLeast(1)
            val progress = CircularProgressDrawable(context).apply {
                setColorSchemeColors(currentTextColor)
                strokeWidth = size / 8f
                centerRadius = size / 2f - strokeWidth
                setBounds(0, 0, size, size)
                start()
            }
            spinner = progress
            setCompoundDrawablesRelative(progress, drawables[1], drawables[2], drawables[3])
            isClickable = false
        }
        if (progressText != null) text = progressText
    }

    /** Back to the label and icon from before [showProgress], clickable again. */
    fun hideProgress() {
        if (!inProgress) return
        inProgress = false
        spinner?.stop()
        spinner = null
        val drawables = compoundDrawablesRelative
        setCompoundDrawablesRelative(startDrawableBeforeProgress, drawables[1], drawables[2], drawables[3])
        startDrawableBeforeProgress = null
        text = labelBeforeProgress
        labelBeforeProgress = null
        isClickable = true
    }
}
