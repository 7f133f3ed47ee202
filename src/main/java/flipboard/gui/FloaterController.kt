/*
 * Pins collapsible floater views over a RecyclerView's items and splits touches between them and
 * the content view. Floaters live in floaters, keyed by item position. ChildAttachListener fills
 * in each FloaterInfo's item view and position, and each vertical scroll re-runs layoutFloater to
 * translate, collapse and show or hide every floater. When a floater reports a move,
 * dismissListener stops its floating and animates it to its target, and DismissAnimatorListener
 * finishes the job. dispatchTouch, fed by the container, sends each touch to the content view and,
 * until a drag starts, to the floater under the finger.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import kotlin.math.abs
import kotlin.math.roundToInt
import util.DeviceInfo
import utils.inverseLerp
import views.setActive

/**
 * Manages the collapsible floaters within a floater container, keeping them
 * positioned over the recycler view's items as they appear/disappear while
 * scrolling.
 */
class FloaterController(
    private val container: FrameLayout,
    recyclerView: RecyclerView,
) {
    private val context: Context = container.context
    /**
     * The content is the container's first child, so floaters appended by addFloater draw above
     * it.
     */
    private val contentView: View = container.getChildAt(0)
    private var active = false
    /**
     * Lazy, so the layout manager is read on first use; any manager other than LinearLayoutManager
     * fails the cast there.
     */
    private val layoutManager: LinearLayoutManager by lazy { recyclerView.layoutManager as LinearLayoutManager }
    private val elevation: Float = context.resources.getDimension(
        R.dimen.elevation_shadow_height
    )
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val hitRect = Rect()
    /**
     * State kept for one gesture: whether the floater hit on ACTION_DOWN still gets events, where
     * that down landed, and which floater it was.
     */
    private var intercepting = false
    private var downY = 0
    private var downFloater: View? = null
    /**
     * The top of the collapse range; a floating floater can move up as far as pinOffset minus its
     * collapseDistance.
     */
    var pinOffset = 0f
    var onSettled: () -> Unit = {}

    internal inner class FloaterInfo(val floater: CollapsibleFloater<out View>) {
        var view: View? = null
        var position = RecyclerView.NO_POSITION
        var floating = true
        var offset = 0f
        var shown = false
        var viewTop = 0

        /**
         * Items above or below the visible range map a full screen height away, so a non-floating
         * floater animates out of view; visible items use the last recorded item top.
         */
        val targetY: Int
            get() = when {
                position < layoutManager.findFirstVisibleItemPosition() -> -DeviceInfo.screenHeight()
                position > layoutManager.findLastVisibleItemPosition() -> DeviceInfo.screenHeight()
                else -> viewTop
            }
    }

    internal val floaters = LinkedHashMap<Int, FloaterInfo>()
    private val dismissListener = object : FloaterPositionListener {
        override fun onFloaterMoved(floaterPosition: Int) {
            floaters[floaterPosition]?.also { info ->
                val floater = info.floater
                val view = floater.view
                // Captured once, so the collapse unwinds linearly from this value to zero as the
                // animation runs.
                val startOffset = info.offset
                info.floating = false
                // Moves the floater to where layoutFloater would put it without the floating
                // clamp.
                view.animate()
                    .setDuration(300L)
                    .translationY((info.targetY - view.top).toFloat())
                    .setUpdateListener { animator ->
                        info.offset = startOffset * (1f - animator.animatedFraction)
                        floater.setCollapsePercent(info.offset)
                    }
                    .setListener(DismissAnimatorListener(view, this@FloaterController))
                    .start()
            }
        }
    }

    init {
        // Respond to scrolling by adjusting positions of floaters
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (dy != 0) {
                        // Reposition the floaters
                        floaters.forEach { (_, floaterInfo) ->
                            layoutFloater(floaterInfo)
                        }
                    }
                }
            }
        )
        recyclerView.addOnChildAttachStateChangeListener(ChildAttachListener(recyclerView, this))
    }

    /**
     * Routes a touch to the floater under the finger as well as to the content view.
     */
    fun dispatchTouch(ev: MotionEvent): Boolean {
        val touchX = ev.x.roundToInt()
        val touchY = ev.y.roundToInt()
        var floaterView: View? = null
        // The first floater in insertion order whose visible hit rect holds the point wins.
        floaters.entries.find { hitTest(it.value.floater.view, touchX, touchY) }?.also {
            floaterView = it.value.floater.view
        }
        return when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The content view gets the down as well, and its result is the one returned.
                intercepting = floaterView != null
                if (intercepting) {
                    downY = touchY
                    downFloater = floaterView
                    floaterView?.let { dispatchToView(it, ev) }
                }
                dispatchToView(contentView, ev)
            }
            MotionEvent.ACTION_MOVE -> {
                // Moves are not forwarded to the floater; it only gets a cancel once the finger
                // travels touchSlop from downY, e.g. a 10px drag with an 8px slop.
                if (intercepting && abs(touchY - downY) >= touchSlop) {
                    // The user is scrolling: stop delivering to the floater
                    // and cancel the touch it was handling.
                    intercepting = false
                    downFloater?.let { dispatchCancel(it, ev) }
                }
                dispatchToView(contentView, ev)
            }
            MotionEvent.ACTION_UP -> {
                when {
                    // Released over the floater: deliver it there and cancel
                    // the touch on the content view.
                    intercepting && hitTest(floaterView, touchX, touchY) -> {
                        floaterView?.let { dispatchToView(it, ev) }
                        dispatchCancel(contentView, ev)
                        true
                    }
                    else -> dispatchToView(contentView, ev)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                if (intercepting) {
                    intercepting = false
                    downFloater?.let { dispatchToView(it, ev) }
                }
                dispatchToView(contentView, ev)
            }
            else -> dispatchToView(contentView, ev)
        }
    }

    private fun dispatchCancel(view: View, event: MotionEvent) {
        // A copy, so the caller's event keeps its action; it is recycled once dispatched.
        val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
        view.dispatchTouchEvent(cancel)
        cancel.recycle()
    }

    private fun dispatchToView(view: View, event: MotionEvent): Boolean {
        // Shifts into the view's coordinates, translation included, then shifts back so the same
        // event can go on to the next view.
        event.offsetLocation(-view.x, -view.y)
        val result = view.dispatchTouchEvent(event)
        event.offsetLocation(view.x, view.y)
        return result
    }

    private fun hitTest(view: View?, touchX: Int, touchY: Int) =
        view?.let {
            // Hidden floaters are INVISIBLE, so they never catch touches.
            if (it.visibility == View.VISIBLE) {
                it.getHitRect(hitRect)
                hitRect.contains(touchX, touchY)
            } else {
                false
            }
        } ?: false

    /**
     * Positions the floater at the spot it belongs, or hides it if
     * its position is not visible.
     */
    private fun layoutFloater(floaterInfo: FloaterInfo) {
        val floater = floaterInfo.floater
        val view = floater.view
        val floaterPosition = floaterInfo.position
        // Track the top of the attached item view
        floaterInfo.view?.also { floaterInfo.viewTop = it.top }
        // Hidden when unbound or below the visible range; above the range only when not floating,
        // because a floating floater stays pinned at the top.
        if (floaterPosition == RecyclerView.NO_POSITION ||
            floaterPosition > layoutManager.findLastVisibleItemPosition() ||
            floaterPosition < layoutManager.findFirstVisibleItemPosition() && !floaterInfo.floating
        ) {
            // Hide the view
            view.setActive(false)
            floaterInfo.shown = false
            view.visibility = View.INVISIBLE
        } else {
            val maxTranslation = pinOffset
            val minTranslation = maxTranslation - floater.collapseDistance
            val translationY = (floaterInfo.targetY - view.top).toFloat()
            // E.g. pinOffset 0, collapseDistance 100 and a target 150px above view.top: -150
            // clamps to -100, so the floater stays pinned, gets the shadow and takes the collapse
            // percent for -100.
            view.translationY = if (floaterInfo.floating)
                translationY.coerceAtLeast(minTranslation)
            else
                translationY
            if (floaterInfo.floating) {
                // The translation, capped at pinOffset, goes through inverseLerp over the range
                // from pinOffset to the fully collapsed translation.
                val percent = view.translationY.coerceAtMost(maxTranslation).inverseLerp(maxTranslation, minTranslation)
                floaterInfo.offset = percent
                floater.setCollapsePercent(floaterInfo.offset)
            }
            view.elevation =
                if (floaterInfo.floating && view.translationY == minTranslation) elevation else 0f
            // Re-applies the controller's active flag, since hiding forced it off.
            view.setActive(active)
            floaterInfo.shown = true
            view.visibility = View.VISIBLE
        }
    }

    /**
     * Adds a floater for the given item position, replacing any existing one
     */
    fun addFloater(floater: CollapsibleFloater<out View>, floaterPosition: Int) {
        // Replacing goes through removeFloater, so the old view leaves the container and stops
        // getting dismisses.
        if (floaters.containsKey(floaterPosition)) {
            removeFloater(floaterPosition)
        }
        val floaterInfo = FloaterInfo(floater)
        floaters[floaterPosition] = floaterInfo
        container.addView(floater.view)
        floater.setOnFloaterDismissListener(dismissListener)
        // Position starts as NO_POSITION, so this call hides the floater until ChildAttachListener
        // records one and a scroll lays it out again.
        layoutFloater(floaterInfo)
    }

    fun setActive(active: Boolean) {
        this.active = active
        // Hidden floaters stay inactive; layoutFloater applies the flag when they reappear.
        floaters.forEach { (_, floaterInfo) ->
            floaterInfo.floater.view.setActive(active && floaterInfo.shown)
        }
    }

    fun removeAll() {
        // Iterates over a copy, since removeFloater changes the map.
        floaters.toMap().forEach { (floaterPosition, _) ->
            removeFloater(floaterPosition)
        }
    }

    fun removeFloater(floaterPosition: Int) {
        floaters[floaterPosition]?.also {
            val floater = it.floater
            // Cleared first, so a dismiss from a removed floater no longer reaches this
            // controller.
            floater.setOnFloaterDismissListener(null)
            val view = floater.view
            view.setActive(false)
            container.removeView(view)
        }
        floaters.remove(floaterPosition)
    }

}
