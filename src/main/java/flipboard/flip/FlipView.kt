package flipboard.flip

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager.widget.ViewPager
import flipboard.app.flipping.FlipEvents
import kotlin.math.abs

/**
 * The pages of a section, flipped top to bottom one at a time like the pages of a magazine: a
 * pager (its pages come from a PagerAdapter) turned on its side. Its listeners hear how far a
 * flip has got ([setOnFlipProgressListener]) and which page is shown ([setOnPageSelectedListener]).
 */
class FlipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private val flipProgressListeners = mutableListOf<(Float, Int, Int) -> Unit>()
    private val pageSelectedListeners = mutableListOf<(Int, Boolean) -> Unit>()
    private var blockParentTouchesAfterFirstPage = false
    private var scrollState = SCROLL_STATE_IDLE

    init {
        // Pages slide in from below and out above: the pager's horizontal move made vertical, the
        // page behind seen through a turn about its top or bottom edge.
        setPageTransformer(true) { page, position ->
            page.translationX = page.width * -position
            page.translationY = if (position in -1f..1f) page.height * position else 0f
            page.pivotY = if (position < 0) page.height.toFloat() else 0f
            page.rotationX = if (position in -1f..1f) -position * 30f else 0f
            page.alpha = if (position in -1f..1f) 1f - abs(position) * 0.3f else 0f
        }
        overScrollMode = OVER_SCROLL_NEVER
        addOnPageChangeListener(object : OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Between pages [position] and [position] + 1: forward from the current page,
                // else back to [position].
                val (from, to, progress) = if (currentItem == position) {
                    Triple(position, position + 1, positionOffset)
                } else {
                    Triple(position + 1, position, 1f - positionOffset)
                }
                flipProgressListeners.toList().forEach { it(progress, from, to) }
            }

            override fun onPageSelected(position: Int) {
                pageSelectedListeners.toList().forEach { it(position, scrollState != SCROLL_STATE_IDLE) }
            }

            override fun onPageScrollStateChanged(state: Int) {
                scrollState = state
                when (state) {
                    SCROLL_STATE_DRAGGING -> FlipEvents.post(FlipEvents.Event(FlipEvents.State.FLIP_STARTED, currentItem))
                    SCROLL_STATE_IDLE -> FlipEvents.post(FlipEvents.Event(FlipEvents.State.FLIP_FINISHED, currentItem))
                }
                if (state == SCROLL_STATE_IDLE) {
                    // The flip has settled on the page now shown.
                    pageSelectedListeners.toList().forEach { it(currentItem, false) }
                }
            }
        })
    }

    /** [listener] hears each flip's progress (0 on the page flipped from, 1 on the page flipped to), from page, to page. */
    fun setOnFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners += listener
    }

    fun removeOnFlipProgressListener(listener: (Float, Int, Int) -> Unit) {
        flipProgressListeners.remove(listener)
    }

    /** [listener] hears the page shown and whether the flip to it is still moving. */
    fun setOnPageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners += listener
    }

    fun removeOnPageSelectedListener(listener: (Int, Boolean) -> Unit) {
        pageSelectedListeners.remove(listener)
    }

    /** Past the first page, the views around this one (e.g. a pager of sections) get none of its touches. */
    fun setBlockParentTouchesAfterFirstPage(block: Boolean) {
        blockParentTouchesAfterFirstPage = block
    }

    /**
     * Takes [page] in as one of the flip view's pages. Unless it may be full-bleed, it is kept
     * clear of the status bar at the top.
     */
    fun preparePage(page: View, neverFullBleed: Boolean) {
        if (neverFullBleed) {
            val topInset = ViewCompat.getRootWindowInsets(this)
                ?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
            page.setPadding(page.paddingLeft, maxOf(page.paddingTop, topInset), page.paddingRight, page.paddingBottom)
        }
        addView(page)
    }

    /** A vertical touch is handed to the pager as the horizontal one it pages by. */
    private fun swapXY(event: MotionEvent): MotionEvent {
        val width = width.toFloat()
        val height = height.toFloat()
        if (width > 0 && height > 0) {
            event.setLocation(event.y / height * width, event.x / width * height)
        }
        return event
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (blockParentTouchesAfterFirstPage && currentItem > 0 && ev.actionMasked == MotionEvent.ACTION_DOWN) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        val intercepted = super.onInterceptTouchEvent(swapXY(ev))
        swapXY(ev)
        return intercepted
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = super.onTouchEvent(swapXY(ev))
}
