package dragdrop

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Drag to reorder the tiles of a grid: a tile the [listener] lets go ([Listener.canDrag]) can be
 * dragged in any direction; while it passes over another tile the two swap places
 * ([Listener.onMoveItems]), and once it is dropped the whole move, from where the drag started to
 * where it ended, is reported ([Listener.onMove]). No swiping.
 */
class TileDragCallback(
    private val listener: Listener,
    private val layoutManager: GridLayoutManager,
    private val longPressDragEnabled: Boolean
) : ItemTouchHelper.Callback() {

    interface Listener {
        fun canDrag(viewHolder: RecyclerView.ViewHolder): Boolean
        fun onMove(startDragPosition: Int, draggedItemViewHolder: RecyclerView.ViewHolder, dropPosition: Int, dropPositionViewHolder: RecyclerView.ViewHolder)
        fun onSelectedChanged(actionState: Int)
        fun onMoveItems(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder)
    }

    private var startDragPosition = RecyclerView.NO_POSITION

    override fun isLongPressDragEnabled(): Boolean = longPressDragEnabled

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        if (!listener.canDrag(viewHolder)) return 0
        // A single column only moves up and down; a grid in every direction.
        val dragFlags = if (layoutManager.spanCount > 1) {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        } else {
            ItemTouchHelper.UP or ItemTouchHelper.DOWN
        }
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // A tile that may not move (e.g. the cover stories) is not displaced either.
        if (!listener.canDrag(target)) return false
        listener.onMoveItems(viewHolder, target)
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
            listener.onMove(from, viewHolder, viewHolder.bindingAdapterPosition, viewHolder)
        }
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
}
