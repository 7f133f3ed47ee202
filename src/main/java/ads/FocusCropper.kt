package ads

import imaging.ImageTransformation
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF

/**
 * Crops the image preserving the specified focus point.
 * We make sure that image will still cover the whole bounds.
 *
 *
 * There are three possible scenarios along the axis that has to be cropped:
 * * If the focus point is within half a view of the start edge, then the image stays aligned
 * to the start edge.
 * * If the focus point is within half a view of the end edge, then the image is aligned
 * to the end edge.
 * * Otherwise the image will be translated so focus point is in the center of the view.
 *
 *
 * Focus point is described with a [android.graphics.PointF] in coordinates relative to the
 * image size. (0,0)-point means top-left corner, (1,1)-point means bottom-right corner.
 */
internal class FocusCropper(private val viewWidth: Int, private val viewHeight: Int, private val focus: PointF) : ImageTransformation {

    /**
     * Returns a non-positive offset that keeps the scaled image covering the view: 0 aligns to the
     * start edge, width - scaledWidth to the end edge, otherwise the focus lands at the view
     * centre. width / 2 is integer division, so 101 gives 50.
     */
    private fun horizontalOffset(width: Int, scaledWidth: Float, faceCenterX: Float): Float {
        val halfViewWidth = (width / 2).toFloat()
        var offset = 0f
        if (faceCenterX <= halfViewWidth) {
            offset = 0f
        } else if (scaledWidth - faceCenterX <= halfViewWidth) {
            offset = (width - scaledWidth).toFloat()
        } else {
            offset = halfViewWidth - faceCenterX
        }
        return offset
    }

    private fun verticalOffset(height: Int, scaledHeight: Float, faceCenterY: Float): Float {
        val halfViewHeight = (height / 2).toFloat()
        var offset = 0f
        if (faceCenterY <= halfViewHeight) {
            offset = 0f
        } else if (scaledHeight - faceCenterY <= halfViewHeight) {
            offset = (height - scaledHeight).toFloat()
        } else {
            offset = halfViewHeight - faceCenterY
        }
        return offset
    }


    /**
     * Any change to this format changes every key, so size and focus must both stay in it for
     * different crops to get different keys.
     */
    override fun cacheKey(): String {
        return "${viewWidth}x$viewHeight-focus-$focus"
    }

    override fun cropToFocus(source: Bitmap): Bitmap {
        // A zero dimension would make the scale ratios below infinite.
        require((viewWidth != 0) and (viewHeight != 0)) { "width and height must be non-zero!" }

        val scaledWidthInt: Int
        val scaledHeightInt: Int
        // A source larger than the view on both axes is reduced to exactly the view size.
        // Otherwise the output keeps the view's aspect ratio at the source's scale. Example: view
        // 100x100, source 50x80 gives scale max(2, 1.25) = 2, so the output is 50x50.
        if (source.width > viewWidth && source.height > viewHeight) {
            scaledWidthInt = viewWidth
            scaledHeightInt = viewHeight
        } else {
            val scale = maxOf(viewWidth.toFloat() / source.width, viewHeight.toFloat() / source.height)
            scaledWidthInt = (viewWidth / scale).toInt()
            scaledHeightInt = (viewHeight / scale).toInt()
        }

        val scaledWidth = scaledWidthInt.toFloat()
        val scaledHeight = scaledHeightInt.toFloat()
        val widthScale = scaledWidth / source.width
        val heightScale = scaledHeight / source.height

        // A non-positive size is only logged. The guard below then returns the source unchanged.
        if (scaledWidthInt <= 0 || scaledHeightInt <= 0) {
            logNonFatal(
                IllegalStateException("Bad size in focused cropping"),
                "Key: ${cacheKey()}, scaled size: ${scaledWidthInt}x${scaledHeightInt}. Source size: ${source.width}x${source.height}"
            )
        }

        // Equal scales mean the source already has the target aspect ratio, and it is returned as
        // is, without resizing.
        val shouldCrop = widthScale != heightScale
        if (shouldCrop && scaledWidthInt > 0 && scaledHeightInt > 0) {
            // We need to crop source bitmap.

            val actualConfig = source.config ?: Bitmap.Config.RGB_565
            val scaledBitmap = Bitmap.createBitmap(scaledWidthInt, scaledHeightInt, actualConfig)

            val scale = maxOf(widthScale, heightScale)

            // Horizontal or vertical offset to position the image such focus is closer to center
            var xOffset = 0.0f
            var yOffset = 0.0f
            // Size of the scaled source inside the destination
            var drawWidth = scaledWidth
            var drawHeight = scaledHeight

            // We want to check if we need to pan horizontally or vertically
            if (widthScale < heightScale) {
                // Image is wider than the target, so pan horizontally
                val imaginaryTranslationWidth = scale * source.width
                val imaginaryFaceX = focus.x * imaginaryTranslationWidth
                xOffset = horizontalOffset(scaledWidthInt, imaginaryTranslationWidth, imaginaryFaceX)
                drawWidth = imaginaryTranslationWidth
            } else {
                // Does the same for vertical translation
                val imaginaryTranslationHeight = scale * source.height
                val imaginaryFaceY = focus.y * imaginaryTranslationHeight
                yOffset = verticalOffset(scaledHeightInt, imaginaryTranslationHeight, imaginaryFaceY);
                drawHeight = imaginaryTranslationHeight
            }

            val outRect = RectF(xOffset, yOffset, drawWidth + xOffset, drawHeight + yOffset)
            val canvas = Canvas(scaledBitmap)
            // A null source rect draws the whole bitmap into outRect. Whatever falls outside the
            // canvas is clipped.
            canvas.drawBitmap(source, null, outRect, null)

            // Release ref just in case
            source.recycle()

            return scaledBitmap
        } else {
            // No need to crop image
            return source
        }
    }
}
