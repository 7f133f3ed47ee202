/*
 * Describes one image through up to four sized URLs, the original's width and height, and a
 * comma-separated hints string, and picks which URL to load for a display area. The lazily built
 * sortedAvailableImages list, ordered small to extra-large, backs the smallest, largest and
 * best-fit URL lookups. getBestFitUrl walks that list and asks isSizeLargeEnough, which on first
 * use fills the cached scaled sizes from original_width and original_height. Colors, focus point
 * and flags are parsed from original_hints on demand, and some of them are cached after the first
 * read.
 */
package flipboard.model

import Rd.v_2
import util.DeviceInfo
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import flipboard.json.ImageLoader
import kotlin.math.min
import kotlin.math.roundToInt

data class Image(
        val originalURL: String? = null,
        val smallURL: String? = null,
        val mediumURL: String? = null,
        val largeURL: String? = null,
        val xlargeURL: String? = null,
        val videoURL: String? = null,

        var original_width: Int = 0,
        var original_height: Int = 0,
        var original_hints: String? = null,
        var original_features: String? = null,
        var attribution: String? = null,
        var canSaveImage: Boolean = true)
    : ImageLoader() {

    /**
     * Scaled sizes stay -1 until initScaledDimensions fills all six at once;
     * scaledDimensionsCalculated records that this has happened.
     */
    @Transient
    private var smallWidth: Int = -1
    @Transient
    private var smallHeight: Int = -1
    @Transient
    private var mediumWidth: Int = -1
    @Transient
    private var mediumHeight: Int = -1
    @Transient
    private var largeWidth: Int = -1
    @Transient
    private var largeHeight: Int = -1
    @Transient
    private var scaledDimensionsCalculated: Boolean = false

    @Transient
    var drawable: Drawable? = null

    /**
     * Declaration order is the size order, so a comparison like largestAvailableSize() > Size.S
     * relies on NA being lowest and XL highest.
     */
    enum class Size {
        NA,
        S,
        M,
        L,
        XL
    }

    @delegate:Transient
    private val sortedAvailableImages: List<Pair<String, Size>> by lazy {
        // listOfNotNull drops any size that availableImage rejects and keeps the S, M, L, XL
        // order, so the first entry is the smallest URL and the last is the largest.
        listOfNotNull(availableImage(smallURL, Size.S),
                availableImage(mediumURL, Size.M),
                availableImage(largeURL, Size.L),
                availableImage(xlargeURL, Size.XL))
    }

    // original_hints contains e.g. "domcolor-RRGGBB-RRGGBB"
    @delegate:Transient
    val dominantColors: IntArray by lazy {
        // For "domcolor-112233-445566,still" the substring is "112233-445566", which yields two
        // colors; without the marker the array is empty.
        val start = original_hints?.indexOf("domcolor-") ?: -1
        if (start > -1) {
            // Ending at the next comma keeps later hints out of the color list; with no comma the
            // rest of the string is used.
            var end = original_hints!!.indexOf(",", start)
            if (end == -1) {
                end = original_hints!!.length
            }
            val colors = original_hints!!.substring(start + "domcolor-".length, end)
                    .split("-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            IntArray(colors.size) { Color.parseColor("#" + colors[it]) }
        } else {
            IntArray(0)
        }
    }

    @delegate:Transient
    val backgroundColorHint: Int? by lazy {
        // original_hints contains e.g. "backgroundcolor-0000FF"
        getHint("backgroundcolor")?.split('-')?.getOrNull(1)?.let { rawBackgroundColor ->
            try {
                // A malformed hex value gives a null hint instead of an exception.
                Color.parseColor("#$rawBackgroundColor")
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }

    /**
     * Gives a (url, size) pair only when url is non-null and v_2.k.f(u) is also non-null.
     */
    private fun availableImage(url: String?, size: Size) = url?.let { u -> v_2.k.f(u)?.let { Pair(u, size) } }

    @Transient
    private var focus: PointF? = null

    /**
     * Matches by prefix, so the first comma-separated entry that starts with hintName wins.
     */
    private fun getHint(hintName: String) = original_hints?.split(',')?.firstOrNull { it.startsWith(hintName) }

    /**
     * Parses "focus-X-Y" into a point normalized by the original size. For example,
     * "focus-300-200" on a 600x400 image gives (0.5, 0.5). A parse failure leaves focus null, so
     * the next call parses again.
     */
    fun getFocus(): PointF? {
        if (focus != null) {
            return focus
        }
        val hints = original_hints ?: return null
        var start = hints.indexOf("focus-")
        if (start >= 0) {
            try {
                start += "focus-".length
                val i = hints.indexOf('-', start)
                val yStart = i + 1
                var i2 = hints.indexOf(',', yStart)
                val x = hints.substring(start, i).toInt().toFloat()
                if (i2 < 0) {
                    i2 = hints.length
                }
                val y = hints.substring(yStart, i2).toInt().toFloat()
                focus = PointF(x / original_width, y / original_height)
            } catch (ignored: NumberFormatException) {
                // Malformed focus hint; focus stays unset.
            }

        }
        return focus
    }

    /**
     * Prefers medium, then large, small and original, and does not pass through the availableImage
     * filter or look at xlargeURL.
     */
    val image: String?
        get() = mediumURL ?: largeURL ?: smallURL ?: originalURL

    val numPixels: Int
        get() = original_width * original_height

    /**
     * Returns 0f when either dimension is zero or negative, so callers never divide by a missing
     * height.
     */
    fun aspectRatio(): Float = if (original_width > 0 && original_height > 0) {
        original_width * 1f / original_height
    } else {
        0f
    }

    val smallestUrl: String?
        get() = smallestAvailableUrl

    val largestAvailableUrl: String?
        get() = sortedAvailableImages.lastOrNull()?.first

    /**
     * Returns the smallest listed URL that covers the request, or the largest one when none does,
     * or null when no URL is listed. Because isSizeLargeEnough treats XL as always large enough,
     * an XL entry ends the search.
     */
    fun getBestFitUrl(desiredWidth: Int, desiredHeight: Int): String? {
        return sortedAvailableImages.firstOrNull { (_, size) ->
            isSizeLargeEnough(size, desiredWidth, desiredHeight)
        }?.first ?: largestAvailableUrl
    }

    fun isValid() = hasValidUrl() || drawable != null

    val isGraphic: Boolean
        get() = original_hints?.contains("graphic") ?: false
    val isStill: Boolean
        get() = original_hints?.contains("still") ?: false

    /**
     * With no hints at all, full bleed is allowed.
     */
    fun canShowFullBleed(): Boolean =
            original_hints?.let { h -> !h.contains("graphic") && !h.contains("tiny") && !h.contains("nocrop") } ?: true

    fun noCrop(): Boolean = original_hints?.contains("nocrop") ?: false

    val smallestAvailableUrl: String?
        get() = sortedAvailableImages.firstOrNull()?.first

    fun hasValidDimensions() = (original_width > 0 && original_height > 0)

    fun hasValidUrl(): Boolean = sortedAvailableImages.isNotEmpty()

    /**
     * Requires at least a medium URL in the list; NA and S both fail.
     */
    fun canShowOnCover(): Boolean {
        return largestAvailableSize() > Size.S
    }

    companion object {

        private const val MAXIMUM_IMAGE_DIMENSION_SMALL = 240
        private const val MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500
        private const val MAXIMUM_IMAGE_DIMENSION_LARGE = 1024
        private const val MAXIMUM_REQUIRED_PPI = 210f
        private const val PLACEHOLDER_WIDTH = 1920
        private const val PLACEHOLDER_HEIGHT = 1440

        /**
         * The placeholder has no URLs, so isValid holds only through its gray drawable, which is
         * sized to match the stated 1920x1440 dimensions.
         */
        fun createPlaceholder(): Image {
            val placeholderWidth = PLACEHOLDER_WIDTH
            val placeholderHeight = PLACEHOLDER_HEIGHT
            return Image(
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    placeholderWidth,
                    placeholderHeight
            ).apply {
                val placeholder = ShapeDrawable(RectShape())
                placeholder.paint.color = Color.GRAY
                placeholder.bounds = Rect(0, 0, placeholderWidth, placeholderHeight)
                placeholder.intrinsicWidth = placeholderWidth
                placeholder.intrinsicHeight = placeholderHeight
                drawable = placeholder
            }
        }
    }

    private fun initScaledDimensions() {
        // Scale to fit a 240-pixel box without upscaling. For example, 1200x800 gives min(0.2,
        // 0.3) = 0.2, which yields 240x160, while 200x100 stays 200x100 because scale is 1.2. The
        // medium and large steps below repeat this with 500 and 1024.
        var scale = min(MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_width,
                MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_height)
        if (scale >= 1f) {
            smallWidth = original_width
            smallHeight = original_height
        } else {
            smallWidth = (original_width * scale).roundToInt()
            smallHeight = (original_height * scale).roundToInt()
        }

        scale = Math.min((MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat()) / original_width,
                (MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat()) / original_height)
        if (scale >= 1f) {
            mediumWidth = original_width
            mediumHeight = original_height
        } else {
            mediumWidth = (original_width * scale).roundToInt()
            mediumHeight = (original_height * scale).roundToInt()
        }

        scale = Math.min((MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat()) / original_width,
                (MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat()) / original_height)
        if (scale >= 1f) {
            largeWidth = original_width
            largeHeight = original_height
        } else {
            largeWidth = (original_width * scale).roundToInt()
            largeHeight = (original_height * scale).roundToInt()
        }

        scaledDimensionsCalculated = true
    }

    private fun isSizeLargeEnough(size: Size, desiredWidth: Int, desiredHeight: Int): Boolean {
        if (!scaledDimensionsCalculated) {
            initScaledDimensions()
        }
        val displayMetrics = DeviceInfo.displayMetrics
        val xdpi = displayMetrics.xdpi
        val ydpi = displayMetrics.ydpi
        // Desired size in pixels, with the density capped at MAXIMUM_REQUIRED_PPI
        val scaledDesiredHeight = (desiredHeight / ydpi * min(MAXIMUM_REQUIRED_PPI, ydpi)).toInt()
        val scaledDesiredWidth = (desiredWidth / xdpi * min(MAXIMUM_REQUIRED_PPI, xdpi)).toInt()
        // S, M and L must meet both scaled desired dimensions; any other size, XL included, counts
        // as large enough.
        return when (size) {
            Size.S -> smallWidth >= scaledDesiredWidth && smallHeight >= scaledDesiredHeight
            Size.M -> mediumWidth >= scaledDesiredWidth && mediumHeight >= scaledDesiredHeight
            Size.L -> largeWidth >= scaledDesiredWidth && largeHeight >= scaledDesiredHeight
            else -> true
        }
    }

    /**
     * Size.NA when the list is empty.
     */
    private fun largestAvailableSize() = sortedAvailableImages.lastOrNull()?.second ?: Size.NA
}
