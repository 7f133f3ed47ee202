package flipboard.gui.board

import ads.reporting.TopicPickerGroup
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo

/**
 * The rows the topic picker cloud shows: headers, rows of topic tags (as many as fit in the row's
 * width, at most four), magazine tiles and "more" toggles. It holds the groups, the user's
 * picks and any search results, and rebuilds the rows and tells [adapter] whenever they change.
 */
class TopicPickerList(
    private val adapter: RecyclerView.Adapter<*>,
    private val maxTopicRowWidth: Int,
    private val topicRowLayoutResId: Int,
    private val topicTagViewLayoutResId: Int,
    private val selectedTopicsTitle: String?,
    private val selectedMagazinesTitle: String?,
) {
    /** Which groups the list shows: all, only what the user follows, or only what they do not. */
    enum class TabDisplayMode { ALL, FOLLOWING_ONLY, MORE_TO_FOLLOW_ONLY }

    /** A row of the list; [type] is the cloud's view type (0 topics, 1 header, 2 tile, 3 toggle). */
    sealed class Row(val type: Int)

    class TopicRow(private val topics: List<TopicInfo>) : Row(0) {
        fun topics(): List<TopicInfo> = topics
    }

    class HeaderRow(private val title: String?) : Row(1) {
        fun title(): String? = title
    }

    class MagazineTile(private val info: TopicInfo) : Row(2) {
        fun info(): TopicInfo = info
    }

    class MoreToggleRow(
        private val group: TopicPickerGroup,
        private val kind: String,
        private val count: Int,
        val isExpanded: Boolean,
    ) : Row(3) {
        fun group(): TopicPickerGroup = group
        fun kind(): String = kind
        fun count(): Int = count
        fun hasFollowed(): Boolean = group.followed
    }

    private val groups = ArrayList<TopicPickerGroup>()
    private val selected = LinkedHashMap<String, TopicInfo>()
    private var searchResults: List<TopicInfo>? = null
    private var searchTopicTitle: String? = null
    private var searchMagazineTitle: String? = null
    private var mode = TabDisplayMode.ALL
    private var rows: List<Row> = emptyList()
    private var measuringTag: TopicTagView? = null

    fun rows(): List<Row> = rows

    fun selectedTopics(): Map<String, TopicInfo> = selected

    /** Picks or unpicks [info]; returns whether it is picked now. */
    fun toggleSelection(info: TopicInfo): Boolean {
        val nowSelected = selected.remove(info.remoteid) == null
        if (nowSelected) selected[info.remoteid] = info
        return nowSelected
    }

    /** The user's picks (the [topics] and [magazines] marked selected) over one group of each. */
    fun setTopicsAndMagazines(topics: List<TopicInfo>, magazines: List<TopicInfo>) {
        groups.clear()
        (topics + magazines).filter { it.isSelected }.forEach { selected[it.remoteid] = it }
        if (topics.isNotEmpty()) groups.add(TopicPickerGroup(selectedTopicsTitle, null, true, false, topics))
        if (magazines.isNotEmpty()) groups.add(TopicPickerGroup(selectedMagazinesTitle, null, true, false, magazines))
        refresh()
    }

    /** Takes the topics of the groups now marked selected as picks, and redraws the list. */
    fun updateSelectedTopics() {
        groups.flatMap { it.topics }.filter { it.isSelected }.forEach { selected[it.remoteid] = it }
        refresh()
    }

    fun addTopicPickerGroup(group: TopicPickerGroup) {
        group.topics.filter { it.isSelected }.forEach { selected[it.remoteid] = it }
        groups.add(group)
        refresh()
    }

    /** Replaces the magazines of the list with [magazines], in one group of their own. */
    fun setMagazines(magazines: List<TopicInfo>) {
        groups.removeAll { group -> group.topics.isNotEmpty() && group.topics.all { it.feedType == "magazine" } }
        magazines.filter { it.isSelected }.forEach { selected[it.remoteid] = it }
        if (magazines.isNotEmpty()) groups.add(TopicPickerGroup(selectedMagazinesTitle, null, true, false, magazines))
        refresh()
    }

    fun setSearchResults(results: List<TopicInfo>, topicHeaderTitle: String?, magazineHeaderTitle: String?) {
        searchResults = results
        searchTopicTitle = topicHeaderTitle
        searchMagazineTitle = magazineHeaderTitle
        refresh()
    }

    /** Leaves the search results: the groups show again. */
    fun reset() {
        searchResults = null
        refresh()
    }

    fun showFollowingOnly() {
        mode = TabDisplayMode.FOLLOWING_ONLY
        refresh()
    }

    fun showMoreToFollowOnly() {
        mode = TabDisplayMode.MORE_TO_FOLLOW_ONLY
        refresh()
    }

    fun expandTopicGroup(group: TopicPickerGroup?) {
        group ?: return
        group.topicsExpanded = !group.topicsExpanded
        refresh()
    }

    fun expandMagazineGroup(group: TopicPickerGroup?) {
        group ?: return
        group.magazinesExpanded = !group.magazinesExpanded
        refresh()
    }

    /** Rebuilds the rows from the groups (or the search results) and redraws the list. */
    fun refresh() {
        val out = ArrayList<Row>()
        val results = searchResults
        if (results != null) {
            val topics = results.filter { it.feedType != "magazine" }
            val magazines = results.filter { it.feedType == "magazine" }
            if (topics.isNotEmpty()) {
                out.add(HeaderRow(searchTopicTitle))
                out.addAll(topicRows(topics))
            }
            if (magazines.isNotEmpty()) {
                out.add(HeaderRow(searchMagazineTitle))
                magazines.mapTo(out) { MagazineTile(it) }
            }
        } else {
            for (group in groups) {
                if (mode == TabDisplayMode.FOLLOWING_ONLY && !group.followed) continue
                if (mode == TabDisplayMode.MORE_TO_FOLLOW_ONLY && group.followed) continue
                if (group.topics.isEmpty()) continue
                out.add(HeaderRow(group.title))
                val topics = group.topicItems
                if (topics.isNotEmpty()) {
                    val all = topicRows(topics)
                    val shown = if (group.topicsExpanded) all else all.take(COLLAPSED_TOPIC_ROWS)
                    out.addAll(shown)
                    if (all.size > COLLAPSED_TOPIC_ROWS) {
                        out.add(MoreToggleRow(group, "topic", topics.size, group.topicsExpanded))
                    }
                }
                val magazines = group.magazineItems
                if (magazines.isNotEmpty()) {
                    val shown = if (group.magazinesExpanded) magazines else magazines.take(COLLAPSED_MAGAZINES)
                    shown.mapTo(out) { MagazineTile(it) }
                    if (magazines.size > COLLAPSED_MAGAZINES) {
                        out.add(MoreToggleRow(group, "magazine", magazines.size, group.magazinesExpanded))
                    }
                }
            }
        }
        // The list's flags follow the picks, so a tag or tile is drawn picked wherever it shows.
        out.forEach { row ->
            when (row) {
                is TopicRow -> row.topics().forEach { it.isSelected = selected.containsKey(it.remoteid) }
                is MagazineTile -> row.info().isSelected = selected.containsKey(row.info().remoteid)
                else -> {}
            }
        }
        rows = out
        adapter.notifyDataSetChanged()
    }

    private fun topicRows(topics: List<TopicInfo>): List<TopicRow> =
        packRows(topics, MAX_TOPICS_PER_ROW, maxTopicRowWidth, ::measureTag).map { TopicRow(it) }

    private fun measureTag(topic: TopicInfo): Int {
        val context = (adapter as? Contextual)?.context
        val tag = measuringTag ?: context?.let { ctx ->
            (LayoutInflater.from(ctx).inflate(topicTagViewLayoutResId, FrameLayout(ctx), false) as? TopicTagView)
        }?.also { measuringTag = it } ?: return 0
        tag.setTopicText(topic.title)
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        tag.measure(unspecified, unspecified)
        val params = tag.layoutParams as? ViewGroup.MarginLayoutParams
        return tag.measuredWidth + (params?.leftMargin ?: 0) + (params?.rightMargin ?: 0)
    }

    /** The list's adapter gives the context that the tags are measured in. */
    interface Contextual {
        val context: android.content.Context
    }

    companion object {
        const val MAX_TOPICS_PER_ROW = 4
        const val COLLAPSED_TOPIC_ROWS = 3
        const val COLLAPSED_MAGAZINES = 6

        /** Packs [topics] into rows of tags: each row takes tags while their [width]s fit in [maxRowWidth]. */
        fun packRows(topics: List<TopicInfo>, maxPerRow: Int, maxRowWidth: Int, width: (TopicInfo) -> Int): List<List<TopicInfo>> {
            val result = ArrayList<List<TopicInfo>>()
            var current = ArrayList<TopicInfo>()
            var rowWidth = 0
            for (topic in topics) {
                val tagWidth = width(topic)
                if (current.isNotEmpty() && (current.size == maxPerRow || rowWidth + tagWidth > maxRowWidth)) {
                    result.add(current)
                    current = ArrayList()
                    rowWidth = 0
                }
                current.add(topic)
                rowWidth += tagWidth
            }
            if (current.isNotEmpty()) result.add(current)
            return result
        }
    }
}
