/*
 * Links floaters to item views: when a holder implementing ItemPosition attaches, the FloaterInfo
 * keyed by its itemPosition gets the item view and adapter position, and a detach clears only the
 * view.
 */
package flipboard.gui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class ChildAttachListener(
    private val recyclerView: RecyclerView,
    private val controller: FloaterController
) : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewDetachedFromWindow(view: View) {
        (recyclerView.getChildViewHolder(view) as? ItemPosition)?.also {
            // Position is kept, so layoutFloater goes on using the last recorded viewTop.
            controller.floaters[it.itemPosition]?.also { info -> info.view = null }
        }
    }

    override fun onChildViewAttachedToWindow(view: View) {
        val holder = recyclerView.getChildViewHolder(view)
        (holder as? ItemPosition)?.also { item ->
            controller.floaters[item.itemPosition]?.also { info -> info.view = holder.itemView
                info.position = holder.bindingAdapterPosition }
        }
    }
}
