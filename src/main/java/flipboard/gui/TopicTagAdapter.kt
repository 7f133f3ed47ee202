/*
 * Shows topics as selectable tags in a RecyclerView list adapter and keeps the selection in a set
 * that outlives view recycling. A tap goes through onTagClicked to toggleSelection, which updates
 * the set and the tag view and then sends the whole set to the listener. An optional cap blocks
 * further selections and reports through a callback. Another option selects the first item once,
 * on its first bind. The cap and auto-select setters take effect from the next bind or tap.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.core.R as AppResources
import flipboard.model.TopicInfo

class TopicTagAdapter(
    private val selectionChangedListener: SelectionListener?
) : ListAdapter<TopicInfo, TopicTagViewHolder>(TopicInfoDiffCallback()) {

    /**
     * Selection follows TopicInfo equality and is not cleared when a new list is submitted.
     */
    private val selectedTopics = mutableSetOf<TopicInfo>()

    /**
     * null means no cap.
     */
    private var maxSelectionCount: Int? = null
    private var onLimitReached: ((String) -> Unit)? = null
    fun setMaxSelectionCount(limit: Int?) {
        maxSelectionCount = limit
    }

    fun setOnLimitReachedListener(listener: ((String) -> Unit)?) {
        onLimitReached = listener
    }

    /**
     * This flag is never reset, so auto-select happens at most once per adapter, even when the
     * list is replaced.
     */
    private var hasAutoSelected = false
    private var autoSelectFirst: Boolean = false
    fun setAutoSelectFirst(autoSelect: Boolean) {
        this.autoSelectFirst = autoSelect
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicTagViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val topicTagView = inflater.inflate(
            AppResources.layout.simple_topic_tag_view, parent, false
        )

        // The layout's root must be a TopicTagView, or this cast throws ClassCastException.
        return TopicTagViewHolder(topicTagView as TopicTagView)
    }

    override fun onBindViewHolder(holder: TopicTagViewHolder, position: Int) {
        val item = getItem(position)
        holder.topicTagView.setTopicText(item.title)

        // Holders are recycled, so the selected state is always restored from the set rather than
        // left from a previous item.
        holder.topicTagView.isSelected = selectedTopics.contains(item)

        holder.topicTagView.setOnClickListener { onTagClicked(this, holder, item, it) }

        // Selects the first topic once, the first time it is bound
        if (autoSelectFirst && !hasAutoSelected && position == 0) {
            hasAutoSelected = true
            toggleSelection(holder, item)
        }
    }

    private fun onTagClicked(
        adapter: TopicTagAdapter,
        holder: TopicTagViewHolder,
        item: TopicInfo,
        view: View?
    ) {
        adapter.toggleSelection(holder, item)
    }

    private fun toggleSelection(
        holder: TopicTagViewHolder,
        item: TopicInfo,
    ) {
        // Example: with limit 3 and three topics selected, tapping an unselected tag gives 4 > 3,
        // so the limit callback fires and nothing changes. Tapping a selected tag fails the
        // isSelected check and falls through to removal.
        val prospectiveSize = selectedTopics.size + 1
        val limit = maxSelectionCount
        when {
            // Selecting one more would pass the limit: report the first selected topic instead
            limit != null && !holder.topicTagView.isSelected && prospectiveSize > limit -> {
                onLimitReached?.invoke(selectedTopics.first().title.orEmpty())
            }

            selectedTopics.contains(item) -> {
                selectedTopics.remove(item)
                holder.topicTagView.isSelected = false
            }

            else -> {
                selectedTopics.add(item)
                holder.topicTagView.isSelected = true
            }
        }

        // The listener runs even when the limit blocked the change, and it receives the live set,
        // not a copy.
        selectionChangedListener?.onSelectionChanged(selectedTopics)
    }

    /**
     * This returns the internal mutable set itself, so caller changes alter the adapter's
     * selection without any rebind.
     */
    fun getSelectedTopics() = selectedTopics

    interface SelectionListener {
        fun onSelectionChanged(selection: Set<TopicInfo>)
    }
}
