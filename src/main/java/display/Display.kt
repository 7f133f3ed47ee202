package display

import android.content.res.Resources

/** The width of the device's screen in pixels, in its current orientation. */
fun widthPx(): Int = Resources.getSystem().displayMetrics.widthPixels

/** The height of the device's screen in pixels, in its current orientation. */
fun heightPx(): Int = Resources.getSystem().displayMetrics.heightPixels
