/*
 * Shows an image at a fitted size that the user can zoom and pan, built from three matrices:
 * baseMatrix fits the drawable into the view, zoomMatrix holds the user's zoom and pan in view
 * coordinates, and drawMatrix is base followed by zoom, which is what gets drawn. Every touch goes
 * to both the scale and gesture detectors, and their callbacks change zoomMatrix through zoomBy or
 * a translate. applyMatrix then clamps the result and draws it. fitImage resets everything once
 * the image has loaded and whenever the view's size changes.
 */
package detail

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import android.widget.ImageView
import coil.load
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The article viewer's view of an image item: the image fitted to the screen on black, zoomed by
 * pinching or double-tapping (up to 4x) and panned while zoomed. A single tap reports to
 * [setOnSingleTapListener] (the viewer closes).
 */
@SuppressLint("ViewConstructor")
class ImageViewerView(context: Context, private val section: Section?, private val item: FeedItem) : FrameLayout(context) {

    /**
     * MATRIX scale type makes the image view draw with the imageMatrix that applyMatrix sets.
     */
    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.MATRIX
        contentDescription = item.title
    }
    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private val drawMatrix = Matrix()
    /**
     * The scale of zoomMatrix relative to the fitted image, kept between 1 and MAX_ZOOM.
     */
    private var zoom = 1f
    private var onSingleTap: (() -> Unit)? = null

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            onSingleTap?.invoke()
            // The tap counts as handled only when a listener was set.
            return onSingleTap != null
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Zoomed in: back to fit. Fitted: zoom 2.5x on the tapped point.
            if (zoom > 1f) zoomBy(1f / zoom, e.x, e.y) else zoomBy(2.5f, e.x, e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // At the fitted size there is nothing to pan, so the scroll is left unconsumed.
            if (zoom <= 1f) return false
            // The scroll distances are the previous position minus the current one, so they are
            // negated to move the image with the finger.
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            applyMatrix()
            return true
        }
    })

    init {
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val metrics = resources.displayMetrics
        val url = item.getBestUrl(metrics.widthPixels, metrics.heightPixels) ?: item.getImageUrl()
        imageView.load(url) {
            // Fitting is posted to run after this callback; fitImage does nothing until there is a
            // drawable and a size, and onSizeChanged calls it again.
            listener(onSuccess = { _, _ -> post { fitImage() } })
        }
    }

    fun setOnSingleTapListener(listener: () -> Unit) {
        onSingleTap = listener
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // Always true, so this view keeps getting the rest of each gesture after the down event.
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    /** Centres the whole image in the view at the largest size that fits, and resets the zoom. */
    private fun fitImage() {
        val drawable = imageView.drawable ?: return
        if (width == 0 || height == 0 || drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return
        baseMatrix.setRectToRect(
            RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
        zoomMatrix.reset()
        zoom = 1f
        applyMatrix()
    }

    private fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        // Only the clamped part of the factor is applied: at zoom 3 a factor of 2 gives newZoom 4,
        // so the image scales by 4/3.
        val newZoom = (zoom * factor).coerceIn(1f, MAX_ZOOM)
        val applied = newZoom / zoom
        zoom = newZoom
        // At zoom 1 the whole zoomMatrix is cleared, so any leftover pan goes too and the image is
        // fitted exactly again.
        if (zoom == 1f) {
            zoomMatrix.reset()
        } else {
            zoomMatrix.postScale(applied, applied, focusX, focusY)
        }
        applyMatrix()
    }

    /** Keeps the zoomed image covering the view (or centred where it is smaller) and draws it. */
    private fun applyMatrix() {
        val drawable = imageView.drawable ?: return
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(zoomMatrix)
        val bounds = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        drawMatrix.mapRect(bounds)
        // With a view 1000 wide and an image 800 wide at left 50, dx = 100 - 50 = 50, which
        // centres it; a wider image only has a gap at an edge closed.
        val dx = when {
            bounds.width() <= width -> (width - bounds.width()) / 2 - bounds.left
            bounds.left > 0 -> -bounds.left
            bounds.right < width -> width - bounds.right
            else -> 0f
        }
        val dy = when {
            bounds.height() <= height -> (height - bounds.height()) / 2 - bounds.top
            bounds.top > 0 -> -bounds.top
            bounds.bottom < height -> height - bounds.bottom
            else -> 0f
        }
        // The correction also goes into zoomMatrix, so the next gesture starts from the clamped
        // position.
        zoomMatrix.postTranslate(dx, dy)
        drawMatrix.postTranslate(dx, dy)
        imageView.imageMatrix = drawMatrix
    }

    companion object {
        private const val MAX_ZOOM = 4f
    }
}
