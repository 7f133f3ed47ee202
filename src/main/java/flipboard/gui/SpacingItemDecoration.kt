/*
 * Adds horizontal gaps to RecyclerView items. Each inner edge gets half the spacing, so
 * neighbouring items are spaced by about the full amount, and the outer sides of the first and
 * last items get edgeSpace.
 */
package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(
    horizontalSpace: Int,
    private val edgeSpace: Int = horizontalSpace
) : RecyclerView.ItemDecoration() {

    /**
     * Integer halving turns a spacing of 5 into 2 per side, so the gap between items is 4.
     */
    private val halfHorizontalSpace = horizontalSpace / 2

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        parent.adapter?.let { adapter ->
            val position = parent.getChildAdapterPosition(view)
            // With a single item, position 0 matches first and its right side gets half the
            // spacing. NO_POSITION falls into the else branch.
            when (position) {
                0 -> outRect.set(edgeSpace, 0, halfHorizontalSpace, 0)
                adapter.itemCount - 1 -> outRect.set(halfHorizontalSpace, 0, edgeSpace, 0)
                else -> outRect.set(halfHorizontalSpace, 0, halfHorizontalSpace, 0)
            }
        }
    }
}
