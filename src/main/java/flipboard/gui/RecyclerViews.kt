package flipboard.gui

import androidx.recyclerview.widget.RecyclerView

object RecyclerViews {
    /** The view holders of the rows now attached to [recyclerView], top to bottom. */
    @JvmStatic
    fun getViewHolders(recyclerView: RecyclerView): List<RecyclerView.ViewHolder> =
        (0 until recyclerView.childCount).mapNotNull { index ->
            recyclerView.getChildViewHolder(recyclerView.getChildAt(index))
        }
}
