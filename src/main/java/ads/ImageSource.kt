/*
 * Adapts a model Image to the ImageCropInfo interface. The URL, size, colours, focus point and
 * still flag are read once, at construction, and the getters return those copies. Only
 * buildImageUrl consults the image on every call, to pick a URL that fits the requested size.
 */
package ads

import android.graphics.PointF
import flipboard.model.Image

class ImageSource(private val image: Image) : ImageCropInfo() {
    private val url: String? = image.largestAvailableUrl
    private val originalWidth: Int = image.original_width
    private val originalHeight: Int = image.original_height
    private val colors: IntArray = image.dominantColors
    private val focus: PointF? = image.getFocus()
    private val still: Boolean = image.isStill

    override fun buildImageUrl(width: Int, height: Int): String? {
        return image.getBestFitUrl(width, height)
    }

    override val dominantColors: IntArray get() = colors
    override val focalPoint: PointF? get() = focus
    override val imageUrl: String? get() = url
    override val height: Int get() = originalHeight
    override val width: Int get() = originalWidth
    override val isStill: Boolean get() = still
    /** A plain image is served uncropped, at its original size. */
    override val isCropped: Boolean get() = false
    /**
     * A new array is built on each access, always in the order width then height.
     */
    override val size: IntArray get() = intArrayOf(originalWidth, originalHeight)
}
