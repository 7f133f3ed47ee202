package flipboard.app.flipping

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/** Takes pictures of views ([createScreenshotter]) and lets them go ([recycle]). */
object FlippingState {

    /** Draws a view on [backgroundColor] into a picture of its size. */
    class Screenshotter(private val backgroundColor: Int) {
        fun capture(view: View): FlippingScreenshot {
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(backgroundColor)
            view.draw(canvas)
            return FlippingScreenshot(bitmap)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun createScreenshotter(context: Context, backgroundColor: Int): Screenshotter = Screenshotter(backgroundColor)

    /** The picture's memory is given back; it can't be used after. */
    @JvmStatic
    fun recycle(screenshot: FlippingScreenshot) {
        screenshot.bitmap().recycle()
    }
}
