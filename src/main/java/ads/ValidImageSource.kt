package ads

import android.graphics.PointF
import com.flipboard.data.models.ValidImage
import util.DeviceInfo

/**
 * Adapts ValidImage to ImageCropInfo.
 */
class ValidImageSource(private val image: ValidImage): ImageCropInfo() {
    /**
     * size, focalPoint, imageUrl and isCropped are copied once when the object is built, while
     * width and height are read from the image on each call.
     */
    override val size: IntArray = image.size
    override val focalPoint: PointF = image.focalPoint
    override val imageUrl: String = image.imageUrl
    override fun getWidth(): Int {
        return image.width
    }
    override fun getHeight(): Int {
        return image.height
    }
    override val isCropped: Boolean = image.isCropped
    override fun buildImageUrl(
        width: Int,
        height: Int
    ): String = with(DeviceInfo.displayMetrics) {
        image.buildUrl(width, height, xdpi, ydpi)
    }
}
