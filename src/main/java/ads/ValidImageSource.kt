/*
 * Adapts a ValidImage to ImageCropInfo. Size, focal point, URL and crop flag are read once at
 * construction. Width, height, dominant colours and stillness are read from the image on each
 * access. buildImageUrl passes the requested size and the display's x and y density to the image's
 * own URL lookup.
 */
package ads

import android.graphics.PointF
import com.flipboard.data.models.ValidImage
import util.DeviceInfo

class ValidImageSource(private val image: ValidImage): ImageCropInfo() {
    override val size: IntArray = intArrayOf(image.originalWidth, image.originalHeight)
    override val focalPoint: PointF? = image.focus
    /**
     * Falls back to fallbackUrl only when originalURL is null, and gives null when both are null.
     */
    override val imageUrl: String? = image.originalURL ?: image.fallbackUrl
    override val width: Int
        get() = image.originalWidth
    override val height: Int
        get() = image.originalHeight
    override val isCropped: Boolean = !image.noCrop
    override val dominantColors: IntArray get() = image.dominantColors
    override val isStill: Boolean get() = image.isStill
    override fun buildImageUrl(
        width: Int,
        height: Int
    ): String? = with(DeviceInfo.displayMetrics) {
        image.findUrl(width, height, xdpi, ydpi)
    }
}
