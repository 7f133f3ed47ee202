package flipboard.gui.section.item

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A page slot shown with a plain layout instead of an item view: the placeholder of a hidden,
 * flagged or muted item (R.layout.flagged_item). [parent] only supplies the layout parameters;
 * the view is not attached to it.
 */
class ItemViewHolder(context: Context, parent: ViewGroup?, @LayoutRes layout: Int) : StatusItemViewContract {
    private val holderView: View = LayoutInflater.from(context).inflate(layout, parent, false)
    private var boundItem: FeedItem? = null

    override fun getView(): View = holderView

    override fun getItem(): FeedItem? = boundItem

    override fun bind(parentSection: Section?, section: Section?, item: FeedItem?) {
        boundItem = item
    }

    override fun setTopOffset(topOffset: Int): Boolean = false

    /** A placeholder opens nothing. */
    override fun isSelectable(): Boolean = false
}
