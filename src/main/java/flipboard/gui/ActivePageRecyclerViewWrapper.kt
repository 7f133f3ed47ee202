/*
 * Hosts a RecyclerView inside a SwipeRefreshLayout and tracks which item views are on screen,
 * switching ViewVisibility for each holder as it enters or leaves view. Once the layout manager
 * and adapter are set, initialize() hooks adapter changes, global layouts, vertical scrolls and
 * child detaches, and each of these triggers a visibility pass in updateVisibleViews.
 * visibleViewHolders holds the holders currently marked visible, so each change is sent once.
 * Holders that implement VisibilityAware also feed a percentage to onHeaderViewVisibilityChange.
 * Touch events and the active state are routed through FloaterController.
 */
package flipboard.gui

import ads.ItemListUtils
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import flipboard.core.R
import page.Activatable
import visibility.ViewVisibility

class ActivePageRecyclerViewWrapper : FrameLayout, Activatable {

    /**
     * Only holders that implement this take part in percent reporting, and only while
     * isPageVisible() returns true, which is the default.
     */
    interface VisibilityAware {
        fun isPageVisible(): Boolean = true
    }

    val swipeRefreshLayout: SwipeRefreshLayout
    private var active = false
    /**
     * A holder stays in this set from notifyViewVisible until the next notifyViewInvisible, so
     * repeated passes don't resend the same state.
     */
    private val visibleViewHolders: MutableSet<RecyclerView.ViewHolder>
    /**
     * Read from the floatingViewTopOffset attribute and copied into the coordinator's pinOffset.
     * It stays 0 when the view is built from code.
     */
    private var floatingViewTopOffset = 0F // pixels
    /**
     * One value shared by all holders and starting at 0, so a first report of 0 is never sent.
     */
    private var lastVisiblePercent = 0

    val recyclerView: RecyclerView

    /**
     * Read on first use, so a LinearLayoutManager must be set on the recycler before any
     * visibility pass runs, or the cast throws.
     */
    private val layoutManager: LinearLayoutManager by lazy {
        recyclerView.layoutManager as LinearLayoutManager
    }

    var onHeaderViewVisibilityChange: ((visiblePercent: Int) -> Unit)? = null

    val floatingViewCoordinator: FloaterController

    /**
     * The hierarchy is this frame, then the SwipeRefreshLayout, then the RecyclerView, so
     * pull-to-refresh wraps the list.
     */
    constructor(context: Context) : super(context) {
        swipeRefreshLayout = SwipeRefreshLayout(context).apply {
            this@ActivePageRecyclerViewWrapper.addView(this)
        }
        recyclerView = RecyclerView(context).apply {
            id = R.id.activepage_wrapper_recyclerview_id
            swipeRefreshLayout.addView(this)
        }
        visibleViewHolders = mutableSetOf()
        floatingViewCoordinator = FloaterController(this, recyclerView)
    }

    /**
     * Same hierarchy as the code constructor. readAttributes must run after
     * floatingViewCoordinator exists, because it writes the coordinator's pinOffset.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        swipeRefreshLayout = SwipeRefreshLayout(context).apply {
            this@ActivePageRecyclerViewWrapper.addView(this)
        }
        recyclerView = RecyclerView(context).apply {
            id = R.id.activepage_wrapper_recyclerview_id
            swipeRefreshLayout.addView(this)
        }
        visibleViewHolders = mutableSetOf()
        floatingViewCoordinator = FloaterController(this, recyclerView)
        readAttributes(attrs)
    }

    private fun readAttributes(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.ActivePageRecyclerViewWrapper, 0, 0)
        floatingViewTopOffset = a.getDimension(
            R.styleable.ActivePageRecyclerViewWrapper_floatingViewTopOffset, floatingViewTopOffset)
        floatingViewCoordinator.pinOffset = floatingViewTopOffset
        a.recycle()
    }

    /**
     * Every touch goes to the coordinator, and the frame's own dispatch is not called here.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return floatingViewCoordinator.dispatchTouch(ev)
    }

    /**
     * The flag is stored first because updateVisibleViews measures only while active. Turning
     * inactive marks every laid-out holder invisible.
     */
    override fun setActive(active: Boolean): Boolean {
        this.active = active
        updateVisibleViews(active)
        floatingViewCoordinator.setActive(active)
        return active
    }

    /**
     * Adapter positions of the first and last items that are at least partly visible. Either one
     * is -1 when nothing is laid out.
     */
    private val visibleViewsRange: Pair<Int, Int>
        get() {
            val first = layoutManager.findFirstVisibleItemPosition()
            val last = layoutManager.findLastVisibleItemPosition()
            return Pair(first, last)
        }

    /**
     * Throws IllegalStateException unless the layout manager and adapter are already set.
     */
    fun initialize() {
        if (recyclerView.layoutManager == null ||
            recyclerView.adapter == null) {
            error("Calling init() before setting RecyclerView's Layout Manager and Adapter")
        }

        // Adapter changes mark views invisible instead of measuring them. The global layout
        // listener re-measures them on the next layout.
        recyclerView.adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                updateVisibleViews(false)
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // Only changes that start before the last visible position are handled. For
                // example, with items 3..7 visible, an insert at 10 is ignored.
                if (positionStart < visibleViewsRange.second) {
                    updateVisibleViews(false)
                }
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                if (positionStart < visibleViewsRange.second) {
                    updateVisibleViews(false)
                }
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                if (positionStart < visibleViewsRange.second) {
                    updateVisibleViews(false)
                }
            }
        })
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener(
            OnGlobalLayoutListener { updateVisibleViews(true) })
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Scrolls that are only horizontal don't trigger a pass.
                if (dy != 0) {
                    updateVisibleViews(true)
                }
            }
        })
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            // A detached view is off screen, so its holder is cleared and reported at 0.
            override fun onChildViewDetachedFromWindow(view: View) {
                val holder = recyclerView.getChildViewHolder(view)
                notifyViewInvisible(holder)
                reportVisiblePercent(holder, 0)
            }

            override fun onChildViewAttachedToWindow(view: View) {}
        })
    }

    /**
     * Reports only for visible VisibilityAware holders, and only when the percent differs from the
     * last one sent.
     */
    private fun reportVisiblePercent(holder: RecyclerView.ViewHolder, percent: Int) {
        if ((holder as? VisibilityAware)?.isPageVisible() != true) {
            return
        }
        if (lastVisiblePercent != percent) {
            lastVisiblePercent = percent
            onHeaderViewVisibilityChange?.invoke(percent)
        }
    }

    /**
     * When isVisible is false, every holder in range is marked invisible. When it is true, each
     * holder is measured, but only while active.
     */
    private fun updateVisibleViews(isVisible: Boolean) {
        val (first, last) = visibleViewsRange
        if (first == -1 || last == -1 || first > last) {
            return
        }
        var i = first
        // Walks first..last inclusive, and skips positions that have no view.
        while (true) {
            layoutManager.findViewByPosition(i)?.let { view ->
                val holder = recyclerView.getChildViewHolder(view)
                if (isVisible) {
                    if (active) {
                        val rect = Rect()
                        // The local visible rect is the part of the view not clipped by its
                        // ancestors, in the view's own coordinates.
                        view.getLocalVisibleRect(rect)
                        val topPartiallyVisible = rect.top > 0 && rect.top < view.height
                        val bottomPartiallyVisible = rect.bottom in 1 until view.height
                        val fullyVisible = rect.top == 0 && rect.bottom == view.height
                        // Example: a 400px view whose top 100px is scrolled off gives rect top 100
                        // and bottom 400. The top is partly visible, so the percent is 300*100/400
                        // = 75.
                        val visiblePercent = if (topPartiallyVisible || bottomPartiallyVisible) {
                            rect.height() * 100 / view.height
                        } else if (fullyVisible) {
                            100
                        } else {
                            0
                        }
                        if (visiblePercent > 0) {
                            notifyViewVisible(holder)
                            reportVisiblePercent(holder, visiblePercent)
                        } else {
                            notifyViewInvisible(holder)
                            reportVisiblePercent(holder, 0)
                        }
                    }
                } else {
                    notifyViewInvisible(holder)
                    reportVisiblePercent(holder, 0)
                }
            }
            if (i == last) {
                break
            }
            i++
        }
    }

    /**
     * A holder already marked visible is skipped, so ViewVisibility gets one true for each time
     * the holder comes into view.
     */
    private fun notifyViewVisible(holder: RecyclerView.ViewHolder) {
        ItemListUtils.trace("ActivePageRecyclerViewWrapper:notifyViewVisible")
        if (visibleViewHolders.contains(holder)) {
            return
        }
        ViewVisibility.setVisible(holder.itemView, true)
        visibleViewHolders.add(holder)
    }

    /**
     * Only holders previously marked visible get a false, so a holder that was never visible
     * causes no call.
     */
    private fun notifyViewInvisible(holder: RecyclerView.ViewHolder) {
        ItemListUtils.trace("ActivePageRecyclerViewWrapper:notifyViewInvisible")
        if (visibleViewHolders.contains(holder)) {
            ViewVisibility.setVisible(holder.itemView, false)
            visibleViewHolders.remove(holder)
        }
    }
}
