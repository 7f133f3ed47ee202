package flipboard.gui

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * Used by a RecyclerView to put space above the items of the first row.
 */
class GridSpacingItemDecoration(private val spanCount: Int, private val spacingHeight: Int) : RecyclerView.ItemDecoration() {

    /**
     * Only views whose position is below spanCount get top space. With spanCount 3, positions 0 to
     * 2 get spacingHeight.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Top space
        val top = if (parent.getChildAdapterPosition(view) < spanCount) spacingHeight else 0

        // set rect
        outRect.set(0, top, 0, 0)
    }
}
