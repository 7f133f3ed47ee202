package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.section.SectionViewAdapter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A storyboard (a group laid out as a carousel) on a phone page: its title over its items as
 * slides, swiped sideways one at a time, with the slide's number. Each swipe to another slide is
 * told to the page ([bindListeners]: the pager must not flip meanwhile); a tapped slide goes to
 * the page's click listener with the slide's item as the card's tag.
 */
class StoryboardSlideItemView(context: Context) : PageItemView(context) {
    init {
        LayoutInflater.from(context).inflate(R.layout.item_storyboard_slides, this, true)
    }

    private val title: TextView = findViewById(R.id.item_storyboard_title)
    private val counter: TextView = findViewById(R.id.item_storyboard_counter)
    private val slides: RecyclerView = findViewById(R.id.item_storyboard_slides)
    private val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    private var onClickListener: View.OnClickListener? = null
    private var onHorizontalPageChange: () -> Unit = { }
    private var currentSlide = 0

    var sectionViewUsageTracker: SectionViewUsageTracker? = null

    private val adapter = ChildItemsAdapter(R.layout.item_child_card_large) { card, _ ->
        sectionViewUsageTracker?.let { it.viewCount++ }
        onClickListener?.onClick(card)
    }

    init {
        slides.layoutManager = layoutManager
        slides.adapter = adapter
        PagerSnapHelper().attachToRecyclerView(slides)
        slides.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                val shown = layoutManager.findFirstCompletelyVisibleItemPosition()
                if (shown != RecyclerView.NO_POSITION && shown != currentSlide) {
                    currentSlide = shown
                    showCounter()
                    onHorizontalPageChange()
                }
            }
        })
    }

    /** The page's layout flags: on an inverted (dark) page the text turns light; under an opaque header the content moves down. */
    fun setViewFlags(flags: SectionViewAdapter.ItemViewFlags) {
        val color = ContextCompat.getColor(context, if (flags.inverted) R.color.white else R.color.text_primary)
        title.setTextColor(color)
        counter.setTextColor(color)
    }

    fun bindListeners(onClickListener: View.OnClickListener, onHorizontalPageChange: () -> Unit) {
        this.onClickListener = onClickListener
        this.onHorizontalPageChange = onHorizontalPageChange
    }

    override fun onBind(section: Section, item: FeedItem) {
        showText(title, item.title)
        adapter.items = item.items.orEmpty()
        currentSlide = 0
        showCounter()
    }

    private fun showCounter() {
        val total = adapter.itemCount
        showText(counter, if (total > 1) "${currentSlide + 1} / $total" else null)
    }

    /** Taps go to the slides. */
    override fun isSelectable(): Boolean = false
}
