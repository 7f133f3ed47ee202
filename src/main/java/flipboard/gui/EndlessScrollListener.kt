/*
 * Calls onLoadMore when the last visible item of a RecyclerView comes within five positions of the
 * item count. A loading flag blocks further calls until the count grows, and a shrinking count or
 * reset() restarts the cycle.
 */
package flipboard.gui

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class EndlessScrollListener(private val layoutManager: RecyclerView.LayoutManager, private val onLoadMore: () -> Unit) : RecyclerView.OnScrollListener() {

    private var currentPage = 0
    private var previousTotalItemCount = 0
    private var startingPageIndex = 0

    private var loading = false
    private val visibleThreshold = 5

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        var lastVisibleItemPosition = 0
        when (layoutManager) {
            is StaggeredGridLayoutManager -> {
                val lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(null)
                // In a staggered grid the furthest of the per-span last positions counts, and an
                // empty array gives 0.
                lastVisibleItemPosition = lastVisibleItemPositions.maxOrNull() ?: 0
            }
            is LinearLayoutManager -> {
                lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
            }
        }

        val totalItemCount = layoutManager.itemCount

        // A smaller count means the data was replaced. An emptied list keeps loading set, so
        // nothing fires until items arrive.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = startingPageIndex
            previousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                loading = true
            }
        }

        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }

        // Example: with 20 items and last visible position 16, 16 + 5 = 21 > 20, so a load is
        // requested.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            // End has been reached
            loading = true
            currentPage++
            onLoadMore()
        }
    }

    /**
     * Afterwards a load can only be requested once the item count rises above zero.
     */
    fun reset() {
        currentPage = startingPageIndex
        previousTotalItemCount = 0
        loading = true
    }
}
