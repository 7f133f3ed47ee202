package ads

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import flipboard.core.R
import flipboard.gui.FLBusyView
import ui.ColorFilters

/**
 * Simple spinner that can be put in the middle of a container.
 *
 * Sizes the view to the view busy size from the resources
 */
class BusySpinnerLayout(context: Context) : FrameLayout(context) {
    init {
        val progressBar = FLBusyView(context)
        val busySpinnerSize = progressBar.resources.getDimensionPixelSize(R.dimen.fltoolbar_busyview_size)
        // Fixed square size from the toolbar busy-view dimension, centred in whatever space the
        // frame gets.
        progressBar.layoutParams = LayoutParams(busySpinnerSize, busySpinnerSize, Gravity.CENTER)
        // Tints the indeterminate drawable brand red.
        progressBar.indeterminateDrawable.setColorFilter(ColorFilters.fromColorResource(progressBar.context, R.color.brand_red))
        addView(progressBar)
    }
}
