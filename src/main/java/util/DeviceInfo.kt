package util

import android.content.res.Resources
import android.util.DisplayMetrics

/**
 * The device's display: its metrics and its size in pixels, in the current orientation.
 */
object DeviceInfo {

    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    @JvmStatic
    fun screenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun screenHeight(): Int = displayMetrics.heightPixels
}
