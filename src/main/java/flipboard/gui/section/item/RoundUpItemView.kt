/*
 * A feed item view that stacks an optional child item view above a horizontal carousel of similar
 * items. bind stores the section and item, builds a SimilarItemsAdapter from the item's similar
 * items, and attaches a horizontal LinearLayoutManager with item spacing. onMeasure sizes the
 * carousel first and gives the child the remaining height. onLayout places the child from the top,
 * puts the carousel under it and records the carousel's top edge, which onInterceptTouchEvent uses
 * to leave touches in that band to the carousel. Making the view active disables activity
 * navigation, and making it inactive resets navigation.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.getActivity
import listeners.AdSessionListener
import flipboard.core.R
import flipboard.gui.AdItemViewBase
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.SimilarItemsAdapter
import flipboard.model.FeedItem
import flipboard.service.Section

class RoundUpItemView(context: Context) : AdItemViewBase(context), StatusItemViewContract, AdSessionListener {
    private val recyclerView by bindView<RecyclerView>(R.id.similar_items_recycler_view)

    var adapter: SimilarItemsAdapter? = null
    lateinit var section: Section
    /**
     * getItem reads this lateinit field, so it throws until bind has run.
     */
    lateinit var feedItem: FeedItem
    /** The round-up's own item view, under the carousel (added to this view when set). */
    var childView: StatusItemViewContract? = null
        set(childViewHolder) {
            // Assigning a non-null value also adds its view as a child, while assigning null only
            // clears the field.
            field = childViewHolder
            childViewHolder?.let { addView(it.view) }
        }
    /**
     * The carousel's top edge in this view's coordinates, set in onLayout. It is zero until the
     * first layout, so until then every touch counts as inside the carousel.
     */
    private var recyclerTop = 0
    private var recyclerLeft = 0
    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.item_round_up, this)
    }

    override fun getView(): RoundUpItemView = this

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        val context = context
        // Null similar items give an empty carousel.
        adapter = SimilarItemsAdapter(context, section, item.similarItems ?: listOf())
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        val spaceItemDecoration = SpaceItemDecoration(resources.getDimensionPixelSize(R.dimen.item_space))
        // Only the first bind adds the decoration, so rebinding a reused view does not stack the
        // spacing.
        if (recyclerView.itemDecorationCount == 0) {
            recyclerView.addItemDecoration(spaceItemDecoration)
        }
        recyclerView.adapter = adapter
    }

    override fun getItem(): FeedItem? = feedItem

    override fun isSelectable(): Boolean {
        return false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Let the carousel handle touches that start or move inside its area
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && ev.x >= recyclerLeft && ev.y >= recyclerTop) {
            return false
        }
        if (ev.actionMasked == MotionEvent.ACTION_MOVE && ev.x >= recyclerLeft && ev.y >= recyclerTop) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val innerLeft = paddingLeft
        val innerRight = r - l - paddingRight

        ChildLayouts.apply {
            // Place item subview
            var top = paddingTop
            top += childView?.view?.let { layoutFromTop(it, top, innerLeft, innerRight, Gravity.CENTER) } ?: 0

            // Place carousel
            layoutFromTop(recyclerView, top, innerLeft, innerRight, Gravity.CENTER)
            // This is measured up from the bottom edge, not from top. For a height of 600 and a
            // carousel of 200, it is 400, so touches at y of 400 or more go to the carousel.
            recyclerTop = b - t - recyclerView.measuredHeight
            recyclerLeft = 0
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)

        measureView(recyclerView, widthMeasureSpec, heightMeasureSpec)
        // For example, a height of 600 minus a carousel of 220 including margins leaves the child
        // exactly 380 pixels.
        val availableHeight = height - ChildLayouts.getMeasuredHeightWithMargins(recyclerView)

        measureView(
            childView?.view,
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY),
        )
    }


    override fun setActive(active: Boolean): Boolean {
        if (active) {
            getActivity().setNavigationEnabled(false, false)
        } else {
            getActivity().resetNavigation()
        }
        return active
    }

    override fun setTopOffset(offset: Int): Boolean {
        // Always returns false, because top offsets are ignored here.
        return false
    }

    class SpaceItemDecoration(private val horizontalSpace: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Each item gets the space on both sides, so neighbouring items end up two times
            // horizontalSpace apart.
            outRect.right = horizontalSpace
            outRect.left = outRect.right
        }
    }
}
