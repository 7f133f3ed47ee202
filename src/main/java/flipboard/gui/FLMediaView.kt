package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import flipboard.core.R

/**
 * The app's image view: a frame around one ImageView that the image loader fills. Besides the
 * pixels it knows the image's original size (so it can size itself before they arrive), whether it
 * is on screen (for load priority and animation), a gif's download progress (a thin bar along the
 * bottom), and an image that waits to be loaded on demand (a tap target shown over the
 * placeholder, used when images load only on request).
 */
open class FLMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /** An image request kept back until the user asks for it; the image loader's requests are one. */
    interface OnDemandRequest {
        fun intoMediaView(mediaView: FLMediaView)
    }

    private var imageView: ImageView? = null
    private var scaleTypeToApply: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP

    private var originalWidth = 0
    private var originalHeight = 0

    private var onDemandRequest: OnDemandRequest? = null
    private val onDemandIcon: Drawable? by lazy {
        ContextCompat.getDrawable(context, R.drawable.media_view_load_on_demand)
    }

    /** Below 0 or at 1 and above no bar is drawn. */
    private var downloadProgress = -1f
    private val progressPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.brand_red)
        style = Paint.Style.FILL
    }
    private val progressHeight = resources.displayMetrics.density * 3

    private var pageActive = true
    private val visibleRect = Rect()

    init {
        setWillNotDraw(false)
    }

    /** The ImageView the loader draws into; made on first use and kept for the view's life. */
    fun getOrCreateImageView(): ImageView {
        imageView?.let { return it }
        val created = ImageView(context).apply {
            scaleType = scaleTypeToApply
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        addView(created, 0)
        imageView = created
        return created
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        scaleTypeToApply = scaleType
        imageView?.scaleType = scaleType
    }

    fun getDrawable(): Drawable? = imageView?.drawable

    /** Shows a drawable resource (an icon, say) in place of a loaded image. */
    fun setImageResource(resId: Int) {
        getOrCreateImageView().setImageResource(resId)
    }

    /**
     * The image's size in pixels at its source. With one side of the view left to wrap its
     * content, that side follows the image's aspect ratio. 0 for either side means unknown.
     */
    fun setOriginalSize(width: Int, height: Int) {
        if (width == originalWidth && height == originalHeight) return
        originalWidth = width
        originalHeight = height
        requestLayout()
    }

    /** Attached, shown and at least partly inside the window. */
    fun isOnScreen(): Boolean = isAttachedToWindow && isShown && getGlobalVisibleRect(visibleRect)

    /**
     * Keeps [request] for later: the placeholder stays and a tap on the view loads the image. A
     * new image, [clear] or [reset] drops the request.
     */
    fun setOnDemandImageUrl(request: OnDemandRequest) {
        onDemandRequest = request
        isClickable = true
        invalidate()
    }

    override fun performClick(): Boolean {
        val request = onDemandRequest
        if (request != null) {
            onDemandRequest = null
            invalidate()
            request.intoMediaView(this)
            return true
        }
        return super.performClick()
    }

    /** 0 to 1 while a gif downloads; 1 removes the bar. */
    fun setDownloadProgress(progress: Float) {
        downloadProgress = progress
        invalidate()
    }

    /**
     * Animated images run only while the page that holds the view is the one shown.
     */
    fun setPageActive(active: Boolean) {
        pageActive = active
        updateAnimation()
    }

    private fun updateAnimation() {
        val animatable = imageView?.drawable as? Animatable ?: return
        if (pageActive && isOnScreen()) animatable.start() else animatable.stop()
    }

    /** Drops the image, a pending on-demand request and the progress bar. */
    fun clear() {
        (imageView?.drawable as? Animatable)?.stop()
        imageView?.setImageDrawable(null)
        onDemandRequest = null
        downloadProgress = -1f
        invalidate()
    }

    /** [clear], and forgets the original size, so the view is as new for the next item. */
    fun reset() {
        clear()
        setOriginalSize(0, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        if (originalWidth > 0 && originalHeight > 0) {
            if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
                val width = MeasureSpec.getSize(widthMeasureSpec)
                var height = width * originalHeight / originalWidth
                if (heightMode == MeasureSpec.AT_MOST) height = minOf(height, MeasureSpec.getSize(heightMeasureSpec))
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
                return
            }
            if (heightMode == MeasureSpec.EXACTLY && widthMode != MeasureSpec.EXACTLY) {
                val height = MeasureSpec.getSize(heightMeasureSpec)
                var width = height * originalWidth / originalHeight
                if (widthMode == MeasureSpec.AT_MOST) width = minOf(width, MeasureSpec.getSize(widthMeasureSpec))
                super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec)
                return
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (onDemandRequest != null) {
            onDemandIcon?.let { icon ->
                val size = minOf(icon.intrinsicWidth, width, height)
                val left = (width - size) / 2
                val top = (height - size) / 2
                icon.setBounds(left, top, left + size, top + size)
                icon.draw(canvas)
            }
        }
        if (downloadProgress >= 0f && downloadProgress < 1f) {
            canvas.drawRect(0f, height - progressHeight, width * downloadProgress, height.toFloat(), progressPaint)
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (imageView != null) updateAnimation()
    }
}
