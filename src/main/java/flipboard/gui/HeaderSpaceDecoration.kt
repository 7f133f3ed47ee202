package flipboard.gui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Leaves [headerHeight] pixels above the first [headerItemCount] items, so they start below a
 * header drawn over the list.
 */
class HeaderSpaceDecoration(
    private val headerItemCount: Int,
    private val headerHeight: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && position < headerItemCount) {
            outRect.top = headerHeight
        }
    }
}
