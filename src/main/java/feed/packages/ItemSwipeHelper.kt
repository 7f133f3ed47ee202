package feed.packages

import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R

/**
 * Lets the reader swipe an item of a vertical feed away, sideways, when [canSwipe] says its row may
 * go: the row is replaced by the feed's hidden-item row (which can bring it back).
 */
class ItemSwipeHelper(canSwipe: (View) -> Boolean) : ItemTouchHelper(Callback(canSwipe)) {

    private class Callback(private val canSwipe: (View) -> Boolean) :
        ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {

        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            if (canSwipe(viewHolder.itemView)) super.getSwipeDirs(recyclerView, viewHolder) else 0

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder,
        ): Boolean = false

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val recyclerView = viewHolder.itemView.parent as? RecyclerView ?: return
            val adapter = recyclerView.adapter as? SectionFeedAdapter ?: return
            val position = viewHolder.bindingAdapterPosition
            val item = (adapter.itemsCopy.getOrNull(position) as? GatewayItem<*>)?.item?.legacyItem
            if (item == null) {
                adapter.notifyItemChanged(position)
                return
            }
            adapter.replaceWithHiddenMessage(R.string.hidden_item_text_hidden, item)
        }
    }
}
