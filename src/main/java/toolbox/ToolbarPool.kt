package toolbox

import android.view.View

/**
 * Toolbars taken off pages that were flipped away, kept for the next pages' headers so each new
 * page need not build its toolbar again. Holds at most [capacity]; a toolbar released into a full
 * pool is dropped. A page takes one out by removing it from [views].
 */
class ToolbarPool(private val capacity: Int) {
    private val pooled = mutableListOf<View>()

    /** The toolbars waiting to be reused, oldest first. */
    fun views(): MutableList<View> = pooled

    /** Keeps [toolbar] (no longer attached to any parent) for reuse, while there is room. */
    fun release(toolbar: View) {
        if (pooled.size < capacity && toolbar !in pooled) {
            pooled.add(toolbar)
        }
    }
}
