package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.CarouselPageItem
import flipboard.model.FeedItem
import flipboard.service.Section
import ui.ViewUtils

/**
 * The overlay of a storyboard page drawn over its picture or video: the title and text the
 * advertiser or editor set for the item ([index]: the page of the storyboard it is on).
 */
class StoryboardItemView(context: Context) : FrameLayout(context), CarouselPageItem {
    var index: Int = 0
    private val titleView = TextView(context)
    private val textView = TextView(context)

    init {
        val padding = resources.getDimensionPixelSize(R.dimen.spacing_16)
        setPadding(padding, padding, padding, padding)
        val white = ViewUtils.getColor(context, R.color.white)
        titleView.setTextColor(white)
        titleView.textSize = 24f
        textView.setTextColor(white)
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        addView(textView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        val customizations = item.customizer?.customizations
        ViewUtils.setTextOrGone(titleView, customizations?.title)
        ViewUtils.setTextOrGone(textView, customizations?.text)
    }

    /** The overlay shows while its page is the one shown. */
    override fun setCarouselPageActive(pageActive: Boolean) {
        visibility = if (pageActive) VISIBLE else INVISIBLE
    }
}
