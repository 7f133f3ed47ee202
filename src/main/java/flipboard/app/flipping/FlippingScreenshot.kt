package flipboard.app.flipping

import android.graphics.Bitmap

/** A picture of a view as it was on screen (e.g. a reported ad). */
class FlippingScreenshot(private val bitmap: Bitmap) {
    fun bitmap(): Bitmap = bitmap
}
