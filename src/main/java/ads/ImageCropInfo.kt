package ads

import android.graphics.PointF

/**
 * Contains the information necessary to know how to crop an image.
 */
sealed class ImageCropInfo {
    abstract val imageUrl: String?
    abstract val isCropped: Boolean
    abstract val size: IntArray
    abstract val width: Int
    abstract val height: Int
    abstract val focalPoint: PointF?
    /** Colours of the picture, shown in its place while it loads; empty when unknown. */
    open val dominantColors: IntArray get() = IntArray(0)
    /** False only for an animated gif; a still image is never loaded as a movie. */
    open val isStill: Boolean get() = true
    /**
     * The result is nullable, so callers must handle a missing URL.
     */
    abstract fun buildImageUrl(width: Int, height: Int): String?
}
