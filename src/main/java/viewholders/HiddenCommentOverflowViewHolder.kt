/*
 * A comment-thread row that shows how many comments are hidden and, when tapped, hands its bound
 * item to the listener, which reveals them. The click handler is set once in init and reads the
 * item saved by bind, so a recycled row always reports the item it shows now.
 */
package viewholders

import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import comments.HiddenCommentOverflowItem
import flipboard.core.R
import flipboard.gui.bindView

/** The row of a thread that reveals its hidden comments when tapped. */
class HiddenCommentOverflowViewHolder(private val listener: Listener, itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface Listener {
        fun onHiddenOverflowClick(hiddenCommentOverflow: HiddenCommentOverflowItem)
    }

    private val label: TextView by bindView(R.id.commentary_hidden_overflow_text)
    private var item: HiddenCommentOverflowItem? = null

    init {
        // Before the first bind the item is null, so a tap does nothing.
        itemView.setOnClickListener { item?.let(listener::onHiddenOverflowClick) }
    }

    fun bind(item: HiddenCommentOverflowItem) {
        this.item = item
        val count = item.comments.size
        label.text = itemView.resources.getQuantityString(R.plurals.commentary_hidden_overflow_format, count, count)
    }

    companion object {
        @LayoutRes
        fun layoutRes(): Int = R.layout.commentary_viewholder_hidden_comment_overflow
    }
}
