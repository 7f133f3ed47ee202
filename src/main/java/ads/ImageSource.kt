package ads

import android.graphics.PointF
import flipboard.model.Image

/**
 * Values are copied from the image once at construction. Only buildImageUrl asks the image again
 * on each call.
 */
class ImageSource(private val image: Image) : ImageCropInfo(null) {
    private val url: String = image.largestAvailableUrl
    private val width: Int = image.original_width
    private val height: Int = image.original_height
    private val dominantColors: IntArray = image.dominantColors
    private val focus: PointF = image.focus
    private val still: Boolean = image.isStill()

    override fun buildImageUrl(width: Int, height: Int): String {
        return image.getBestFitUrl(width, height)
    }

    override fun getDominantColors(): IntArray = dominantColors
    override fun getFocalPoint(): PointF = focus
    override fun getImageUrl(): String = url
    override fun getHeight(): Int = height
    override fun getWidth(): Int = width
    override fun isStill(): Boolean = still
}
