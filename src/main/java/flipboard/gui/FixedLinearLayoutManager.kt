package flipboard.gui

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A LinearLayoutManager that survives a layout pass run while the adapter's data and the
 * RecyclerView's view of it disagree (RecyclerView then throws "Inconsistency detected"): that
 * pass is dropped and logged, and the next one lays out the settled data.
 */
class FixedLinearLayoutManager(
    context: Context,
    orientation: Int,
    reverseLayout: Boolean
) : LinearLayoutManager(context, orientation, reverseLayout) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.w("FixedLinearLayoutManager", "layout pass dropped: adapter changed during layout", e)
        }
    }

    override fun supportsPredictiveItemAnimations(): Boolean = false
}
