package com.flipboard.data.models

import android.graphics.PointF
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.roundToInt
import kotlinx.serialization.Serializable
import serializers.PointFSerializer

@Serializable
class ValidImage private constructor(
        /** URL to a high resolution image. */
        val originalURL: String? = null,
        /** URL to small image resource. */
        val smallURL: String? = null,
        /** URL to medium image resource. */
        val mediumURL: String? = null,
        /** URL to large image resource. */
        val largeURL: String? = null,
        /** URL to extra large image resource. */
        val xlargeURL: String? = null,
        /** Width of the original image */
        var originalWidth: Int = 1200,
        /** Height of the original image */
        var originalHeight: Int = 1600,
        /** Attribution text for image owner.  */
        var attribution: String? = null,
        /** True if the image can be saved or opened in browser.  */
        val canSaveImage: Boolean = true,
        /**
         * Dominant colors of the image.
         */
        val dominantColors: IntArray = IntArray(0),
        /**
         * True if this image is appropriate for full-page treatment.
         */
        val isSuitableForFullPage: Boolean = false,
        /** Applies only to GIF. True if the image is still rather than animated. Default is true. */
        val isStill: Boolean = true,
        /** The focal point of the image, or null if none is set */
        @Serializable(with = PointFSerializer::class) val focus: PointF? = null,
        val noCrop: Boolean = false
) : Parcelable {

    enum class ImageSize {
        S, M, L, XL
    }

    /**
     * Too small to show as a picture: neither side reaches a small rendition's 240 px (e.g. an
     * icon or a tracking pixel).
     */
    val isUnusable: Boolean
        get() = originalWidth < 240 && originalHeight < 240

    /** Image is considered wide if it's width / height >= 1.6  */
    val isWide: Boolean
        get() = aspectRatio >= 1.6f

    /**
     * A non-positive side gives 0, so such images are never wide.
     */
    val aspectRatio: Float
        get() = if (originalWidth > 0 && originalHeight > 0) originalWidth * 1.0f / originalHeight else 0f

    companion object {
        fun create(originalURL: String? = null, smallURL: String? = null, mediumURL: String? = null,
                   largeURL: String? = null, xlargeURL: String? = null,
                   originalWidth: Int = 1200, originalHeight: Int = 1600, attribution: String? = null,
                   canSaveImage: Boolean = true, dominantColors: IntArray = IntArray(0),
                   isSuitableForFullPage: Boolean = false, isStill: Boolean = true,
                   focus: PointF? = null, noCrop: Boolean = false): ValidImage? {
            // Returns null unless at least one scaled URL is set; an originalURL alone is not
            // enough to build an instance.
            if (smallURL == null && mediumURL == null && largeURL == null && xlargeURL == null) {
                return null
            }

            return ValidImage(originalURL, smallURL, mediumURL, largeURL, xlargeURL, originalWidth, originalHeight,
                    attribution, canSaveImage, dominantColors, isSuitableForFullPage, isStill, focus, noCrop)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ValidImage> {
            override fun createFromParcel(parcel: Parcel): ValidImage {
                // Fields are read in the same order writeToParcel writes them; both must change
                // together.
                return ValidImage(
                        originalURL = parcel.readString(),
                        smallURL = parcel.readString(),
                        mediumURL = parcel.readString(),
                        largeURL = parcel.readString(),
                        xlargeURL = parcel.readString(),
                        originalWidth = parcel.readInt(),
                        originalHeight = parcel.readInt(),
                        attribution = parcel.readString(),
                        canSaveImage = parcel.readInt() != 0,
                        dominantColors = parcel.createIntArray()!!,
                        isSuitableForFullPage = parcel.readInt() != 0,
                        isStill = parcel.readInt() != 0,
                        focus = parcel.readParcelable(ValidImage::class.java.classLoader),
                        noCrop = parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<ValidImage?> {
                return arrayOfNulls(size)
            }
        }
    }

    fun findUrl(desiredWidth: Int, desiredHeight: Int, widthDpi: Float, heightDpi: Float): String? {
        var height = desiredHeight
        var width = desiredWidth
        // density is capped at 210 dpi when computing the required pixel size
        height = (height / heightDpi * heightDpi.coerceAtMost(210f)).toInt()
        // For example, 400 px wanted at 420 dpi becomes 400 / 420 * 210 = 200 px.
        width = (width / widthDpi * widthDpi.coerceAtMost(210f)).toInt()

        // Picks the smallest size that covers both dimensions. If none does, it falls back to the
        // largest. The result is null only when no size exists.
        return sizes.firstOrNull {
            it.width >= width && it.height >= height
        }?.url
                ?: sizes.lastOrNull()?.url
    }

    val fallbackUrl: String?
        get() = sizes.lastOrNull()?.url

    /** scaled image descriptors from smallest to largest  */
    private val sizes: List<ScaledImage> by lazy {
        // Without positive dimensions nothing can be scaled, so one entry with the raw dimensions
        // stands in for every size.
        if (originalWidth <= 0 || originalHeight <= 0) {
            listOf(ScaledImage(descriptorFallback, originalWidth, originalHeight))
        } else {
            listOf(
                    scaleToSize(smallURL, ImageSize.S),
                    scaleToSize(mediumURL, ImageSize.M),
                    scaleToSize(largeURL, ImageSize.L),
                    scaleToSize(xlargeURL, ImageSize.XL)
            ).filterNotNull()
        }
    }

    /**
     * Prefers the large URL, then medium, small and extra large.
     */
    private val descriptorFallback: String
        get() = listOfNotNull(largeURL, mediumURL, smallURL, xlargeURL).first()

    private fun scaleToSize(url: String?, size: ImageSize): ScaledImage? {
        if (url.isNullOrBlank()) return null

        val maxSide = when (size) {
            ImageSize.S -> 240f
            ImageSize.M -> 500f
            ImageSize.L -> 1024f
            else -> return ScaledImage(url, originalWidth, originalHeight)
        }

        // Fits the image inside a maxSide square while keeping its aspect ratio. For example,
        // 1200x1600 at L gives min(0.853, 0.64) = 0.64, so 768x1024.
        val scale = (maxSide / originalWidth).coerceAtMost(maxSide / originalHeight)
        // Never upscales: if the original already fits, its own dimensions are kept.
        val (width: Int, height: Int) = if (scale >= 1.0f) {
            originalWidth to originalHeight
        } else {
            (originalWidth * scale).roundToInt() to (originalHeight * scale).roundToInt()
        }

        return ScaledImage(url, width, height)
    }

    private class ScaledImage(
            val url: String,
            val width: Int,
            val height: Int
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(originalURL)
        dest.writeString(smallURL)
        dest.writeString(mediumURL)
        dest.writeString(largeURL)
        dest.writeString(xlargeURL)
        dest.writeInt(originalWidth)
        dest.writeInt(originalHeight)
        dest.writeString(attribution)
        // Booleans travel as 1 or 0 and are read back as != 0.
        dest.writeInt(if (canSaveImage) 1 else 0)
        dest.writeIntArray(dominantColors)
        dest.writeInt(if (isSuitableForFullPage) 1 else 0)
        dest.writeInt(if (isStill) 1 else 0)
        dest.writeParcelable(focus, flags)
        dest.writeInt(if (noCrop) 1 else 0)
    }
}
