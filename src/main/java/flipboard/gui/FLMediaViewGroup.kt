package flipboard.gui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Up to [MAX_MEDIA] images of one item laid out together: one fills the group; two sit side by
 * side; three are a large one on the start side with two stacked beside it; four make a 2x2 grid,
 * with a thin gap between them. A foreground (for example a darkening over full-bleed images) is
 * drawn over all of them.
 */
class FLMediaViewGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    private val gap = (resources.displayMetrics.density * 2).toInt()
    private val mediaViews = ArrayList<FLMediaView>(MAX_MEDIA)
    private var shownCount = 0
    private var groupForeground: Drawable? = null

    init {
        setWillNotDraw(false)
    }

    /**
     * Shows [count] media views (at most [MAX_MEDIA]), each given [onClick] and [onLongClick], and
     * lets [load] fill each by its index.
     */
    internal fun bindMedia(
        count: Int,
        onClick: OnClickListener?,
        onLongClick: OnLongClickListener?,
        load: (FLMediaView, Int) -> Unit
    ) {
        shownCount = count.coerceIn(0, MAX_MEDIA)
        while (mediaViews.size < shownCount) {
            val view = FLMediaView(context)
            mediaViews.add(view)
            addView(view)
        }
        mediaViews.forEachIndexed { index, view ->
            if (index < shownCount) {
                view.visibility = View.VISIBLE
                view.reset()
                view.setOnClickListener(onClick)
                view.setOnLongClickListener(onLongClick)
                if (onClick == null) view.isClickable = false
                if (onLongClick == null) view.isLongClickable = false
                load(view, index)
            } else {
                view.reset()
                view.visibility = View.GONE
            }
        }
        requestLayout()
    }

    /** What one media view of the group shows. */
    sealed class Media {
        /** A picture. */
        class Item(val image: com.flipboard.data.models.ValidImage) : Media()
    }

    /** Shows [media] (the first [MAX_MEDIA] of them), each view given [onClick] and [onLongClick]. */
    fun setMedia(media: List<Media>, onClick: OnClickListener?, onLongClick: OnLongClickListener?) {
        bindMedia(media.size, onClick, onLongClick) { view, index ->
            when (val entry = media[index]) {
                is Media.Item -> flipboard.util.ImageManager.newRequestBuilder(context)
                    .withValidImage(entry.image)
                    .intoMediaView(view)
            }
        }
    }

    /** Shows [images] (up to [MAX_MEDIA]), each given [onClick] and [onLongClick]. */
    fun setImages(images: List<flipboard.model.Image>, onClick: OnClickListener?, onLongClick: OnLongClickListener?) {
        bindMedia(images.size, onClick, onLongClick) { view, index ->
            flipboard.util.ImageManager.newRequestBuilder(context).withImage(images[index]).intoMediaView(view)
        }
    }

    /** Drawn over all the images; null removes it. */
    fun setMediaViewGroupForeground(foreground: Drawable?) {
        groupForeground?.callback = null
        groupForeground = foreground
        foreground?.callback = this
        foreground?.setBounds(0, 0, width, height)
        invalidate()
    }

    /** Passed to each image, so animated ones run only on the page shown. */
    fun setPageActive(active: Boolean) {
        for (i in 0 until shownCount) mediaViews[i].setPageActive(active)
    }

    override fun verifyDrawable(who: Drawable): Boolean = who === groupForeground || super.verifyDrawable(who)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) width else MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        val halfWidth = (width - gap) / 2
        val halfHeight = (height - gap) / 2
        for (i in 0 until shownCount) {
            val (w, h) = when (shownCount) {
                1 -> width to height
                2 -> halfWidth to height
                3 -> if (i == 0) halfWidth to height else halfWidth to halfHeight
                else -> halfWidth to halfHeight
            }
            mediaViews[i].measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val height = b - t
        val isRtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val secondColumn = width - (width - gap) / 2
        val secondRow = height - (height - gap) / 2
        for (i in 0 until shownCount) {
            val view = mediaViews[i]
            val (column, row) = when (shownCount) {
                1 -> 0 to 0
                2 -> i to 0
                3 -> if (i == 0) 0 to 0 else 1 to (i - 1)
                else -> (i % 2) to (i / 2)
            }
            val startX = if (column == 0) 0 else secondColumn
            val x = if (isRtl) width - startX - view.measuredWidth else startX
            val y = if (row == 0) 0 else secondRow
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }
        groupForeground?.setBounds(0, 0, width, height)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        groupForeground?.draw(canvas)
    }

    companion object {
        const val MAX_MEDIA = 4
    }
}
