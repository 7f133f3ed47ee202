package utils

import android.content.Context
import android.content.res.Resources

/** Sizes of the device's screen, in pixels unless said otherwise. */
object DisplayUtils {
    /** The height of the status bar at the top of the screen (0 when the system has none). */
    @JvmStatic
    fun getTopInset(): Int {
        val resources = Resources.getSystem()
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id != 0) resources.getDimensionPixelSize(id) else 0
    }

    /** The screen's height as [context] sees it (its current orientation). */
    @JvmStatic
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /** [px] pixels in density-independent pixels on [context]'s screen. */
    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = Math.round(px / context.resources.displayMetrics.density)
}
