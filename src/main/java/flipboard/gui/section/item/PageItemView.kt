package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * The common ground of the item views a section page lays out (one item an area): the item bound
 * last, the view itself, and the top offset that keeps the content clear of the page's header.
 * Subclasses show the item in [onBind].
 */
abstract class PageItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), StatusItemViewContract {

    private var boundItem: FeedItem? = null

    /** The section the item was bound in; null before the first bind. */
    protected var boundSection: Section? = null
        private set

    override fun getItem(): FeedItem? = boundItem

    override fun getView(): View = this

    /**
     * Shows [item] of [section] ([parentSection]: the section it was opened from, if any). Binding
     * without a section or item leaves the view as the previous bind set it.
     */
    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        if (section == null || item == null) return
        boundItem = item
        boundSection = section
        onBind(section, item)
    }

    protected abstract fun onBind(section: Section, item: FeedItem)

    /** The content moves down by [topOffset] (the header's height when it overlaps the item). */
    override fun setTopOffset(topOffset: Int): Boolean {
        setPadding(paddingLeft, topOffset, paddingRight, paddingBottom)
        return true
    }

    /** A tap on the item opens it. */
    override fun isSelectable(): Boolean = true

    companion object {
        /** Shows [text] in [view], or hides the view when there is none. */
        fun showText(view: TextView?, text: CharSequence?) {
            view ?: return
            view.text = text
            view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        /** Loads [image] into [view], or hides the view when there is no image. */
        fun showImage(view: FLMediaView?, image: Image?) {
            view ?: return
            if (image != null && image.isValid()) {
                view.visibility = View.VISIBLE
                ImageManager.newRequestBuilder(view.context).withImage(image).intoMediaView(view)
            } else {
                view.visibility = View.GONE
            }
        }

        /** The item's publisher, or failing that its author, as the attribution line shows it. */
        fun attributionOf(item: FeedItem): String? =
            item.section?.title ?: item.authorDisplayName ?: item.sourceDomain
    }
}
