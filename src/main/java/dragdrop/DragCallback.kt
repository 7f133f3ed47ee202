package dragdrop

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag to reorder the items of a list or grid: an item the [listener] lets go
 * ([Listener.canDragViewHolder]) can be dragged (up and down in a list, any direction in a grid);
 * while it passes over another item the two swap places ([Listener.onItemMove]), and once it is
 * dropped the whole move, from where the drag started to where it ended, is to be kept
 * ([Listener.persistReorder]). No swiping.
 */
class DragCallback(
    private val listener: Listener,
    private val layoutManager: RecyclerView.LayoutManager,
    private val longPressDragEnabled: Boolean
) : ItemTouchHelper.Callback() {

    interface Listener {
        fun canDragViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean
        fun persistReorder(startDragPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder?, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder?)
        fun onSelectedChanged(actionState: Int)
        fun onItemMove(draggedViewHolder: RecyclerView.ViewHolder, targetViewHolder: RecyclerView.ViewHolder)
    }

    private var startDragPosition = RecyclerView.NO_POSITION

    override fun isLongPressDragEnabled(): Boolean = longPressDragEnabled

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!listener.canDragViewHolder(viewHolder)) return 0
        // A single column only moves up and down; a grid in every direction.
        val dragFlags = if (layoutManager is GridLayoutManager && layoutManager.spanCount > 1) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // An item that may not move (e.g. the cover stories) is not displaced either.
        if (!listener.canDragViewHolder(target)) return false
        listener.onItemMove(viewHolder, target)
        return true
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
            startDragPosition = viewHolder.bindingAdapterPosition
        }
        listener.onSelectedChanged(actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        if (startDragPosition != RecyclerView.NO_POSITION) {
            val from = startDragPosition
            startDragPosition = RecyclerView.NO_POSITION
            listener.persistReorder(from, viewHolder, viewHolder.bindingAdapterPosition, viewHolder)
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
