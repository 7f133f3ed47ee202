package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The app's indeterminate spinner; callers size it and tint its indeterminate drawable.
 */
class FLBusyView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.progressBarStyle
) : ProgressBar(context, attrs, defStyleAttr) {
    init {
        isIndeterminate = true
    }
}
