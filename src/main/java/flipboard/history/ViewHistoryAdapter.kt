/*
 * Feeds a RecyclerView with view-history entries through ListAdapter, which compares each
 * submitted list using ViewHistoryEntity.DIFF_CALLBACK. Every row inflates the same compact item
 * layout and is bound by a ViewHistoryHolder that gets the shared action handler and section. The
 * layout manager is only read by getVisibleItems, to find which rows are on screen.
 */
package flipboard.history

import viewhistory.ViewHistoryHolder
import androidx.recyclerview.widget.ListAdapter
import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import flipboard.core.R
import flipboard.service.Section

class ViewHistoryAdapter(
    private val actionHandler: SectionActionHandler,
    private val layoutManager: LinearLayoutManager,
    private val section: Section
) : ListAdapter<ViewHistoryEntity, ViewHistoryHolder>(
    ViewHistoryEntity.DIFF_CALLBACK
) {
    /**
     * Returns the items currently on screen, widened by [extraItemsThreshold] on both sides.
     */
    fun getVisibleItems(extraItemsThreshold: Int = 0): List<ViewHistoryEntity> {
        val itemCount = this.itemCount
        // Returning early avoids coerceIn(0, -1), which throws when its range is empty.
        if (itemCount == 0) return emptyList()

        // Both ends are widened by the threshold, then clamped to valid indices. For example,
        // visible rows 2..5 with threshold 3 in 7 items give first 0 and last 6.
        val first = (layoutManager.findFirstVisibleItemPosition() - extraItemsThreshold).coerceIn(0, itemCount - 1)
        val last = (layoutManager.findLastVisibleItemPosition() + extraItemsThreshold).coerceIn(0, itemCount - 1)

        // subList's end index is exclusive, hence last + 1.
        return currentList.subList(first, last + 1)
    }

    override fun onBindViewHolder(holder: ViewHistoryHolder, position: Int) {
        val feedItem = getItem(position)
        if (feedItem != null) {
            holder.bind(feedItem)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHistoryHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.generic_item_tiny, parent, false)
        return ViewHistoryHolder(view, actionHandler, section)
    }
}
