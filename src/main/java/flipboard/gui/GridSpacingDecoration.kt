/*
 * Computes item offsets so a GridLayoutManager grid has equal gaps between columns, no extra space
 * at the outer edges, and spacing above every row except the first. Other layout managers get no
 * offsets.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.DeviceInfo

/**
 * A class that can be used to control the spacing between cells of a GridLayoutManager.
 */
class GridSpacingDecoration(
    context: Context,
    private val spanCount: Int,
    private val horizontalSpacingPx: Int = DeviceInfo.dpToPx(2f, context),
    private val verticalSpacingPx: Int = DeviceInfo.dpToPx(2f, context)
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val itemPosition = parent.getChildAdapterPosition(view)
        val layoutManager = parent.layoutManager
        if (layoutManager is GridLayoutManager) {
            // The span index is computed against this decoration's spanCount, not one read from
            // the layout manager.
            val column: Int = layoutManager.spanSizeLookup.getSpanIndex(itemPosition, spanCount)
            val spanSize: Int = layoutManager.spanSizeLookup.getSpanSize(itemPosition)
            val viewStart = column % spanCount
            // The last column the item covers. For example, column 1 with spanSize 2 ends at
            // column 2.
            val viewEnd = (spanSize + column - 1) % spanCount

            // Example with spanCount 3 and spacing 6: the columns get left/right offsets of (0,4),
            // (2,2) and (4,0). Every gap between neighbours is 6, and the outer edges get 0.
            outRect.left = viewStart * horizontalSpacingPx / spanCount
            outRect.right = horizontalSpacingPx - (viewEnd + 1) * horizontalSpacingPx / spanCount

            // In right-to-left layouts column 0 is at the right edge, so the two sides swap.
            if (parent.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                outRect.right = outRect.left.also { outRect.left = outRect.right }
            }

            // In the first row, when each item is one column wide, an item's position equals its
            // column index, so only later rows get top spacing.
            if (itemPosition > column) {
                outRect.top = verticalSpacingPx
            }
        }
    }

    companion object
}
