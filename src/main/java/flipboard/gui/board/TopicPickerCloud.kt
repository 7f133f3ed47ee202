/*
 * Shows a scrollable topic and magazine picker whose rows come from a TopicPickerList, which is
 * built around the inner Adapter. configure must run first: it creates that list and picks a grid
 * (tile mode) or vertical list layout. Until then, every method that goes through topicPickerList
 * does nothing and returns null. A click on a topic tag or magazine tile goes to toggleSelection
 * on the list, then to onSelectedTopicsChangedListener with the whole selection, and then updates
 * the clicked view. shownTopicsSet collects the remote ids of topics as their rows are bound.
 */
package flipboard.gui.board

import ads.reporting.TopicPickerGroup
import boards.RecommendedItems
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.ViewUtils
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.bindViews
import flipboard.gui.board.TopicPickerList.HeaderRow
import flipboard.gui.board.TopicPickerList.MagazineTile
import flipboard.gui.board.TopicPickerList.MoreToggleRow
import flipboard.gui.board.TopicPickerList.TabDisplayMode
import flipboard.gui.board.TopicPickerList.TopicRow
import flipboard.model.TopicInfo
import flipboard.util.ImageManager

class TopicPickerCloud(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    /**
     * The one adapter instance is passed to every TopicPickerList that configure builds and is
     * also set on this view.
     */
    private val adapter = Adapter()
    /**
     * Chooses grid or linear layout in configure and the header top padding in onBindViewHolder.
     */
    private var tileMode = false
    /**
     * Read by onCreateViewHolder when it inflates view type 0, so it stays 0 until configure runs.
     */
    var topicRowLayoutResId = 0
    /**
     * Only ever added to, in bindTopicRow. Because it is a set, rebinding the same topic while
     * scrolling adds no duplicate.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()
    var onSelectedTopicsChangedListener: OnSelectedTopicsChangedListener? = null
    /**
     * Null until configure. Each delegating method uses a safe call, so before configure they
     * return null without effect.
     */
    var topicPickerList: TopicPickerList? = null
    /**
     * Kept here instead of being given to View, so dispatchTouchEvent can call it for every event.
     */
    private var onTouchListener: OnTouchListener? = null

    init {
        // The RecyclerView will not re-measure itself when adapter contents change.
        setHasFixedSize(true)
        overScrollMode = OVER_SCROLL_NEVER
    }

    fun refreshTopicPicker() = topicPickerList?.refresh()

    /**
     * Calling this again builds a new TopicPickerList and layout manager, so rows held by the
     * previous list stop being shown.
     */
    fun configure(maxTopicRowWidth: Int, maxWidth: Int, topicRowLayoutResId: Int,
                  topicTagViewLayoutResId: Int, selectedTopicsHeaderTitle: Int?,
                  selectedMagazineHeaderTitle: Int?, tileMode: Boolean) {
        this.topicRowLayoutResId = topicRowLayoutResId
        val selectedTopicsTitle = selectedTopicsHeaderTitle?.let { context.getString(it) }
        val selectedMagazineTitle = selectedMagazineHeaderTitle?.let { context.getString(it) }
        topicPickerList = TopicPickerList(
            adapter, maxTopicRowWidth, topicRowLayoutResId, topicTagViewLayoutResId,
            selectedTopicsTitle, selectedMagazineTitle
        )
        this.tileMode = tileMode
        // Tile mode uses three columns, or two when three tiles don't fit
        val tileWidth = context.resources.getDimensionPixelSize(
            R.dimen.personalize_for_you_magazine_tile_size
        )
        // Example: with a 120 px tile, a maxWidth of 330 is below 360 and gives 2 columns, while
        // 360 or more gives 3.
        val columns = if (maxWidth < 3 * tileWidth) 2 else 3
        layoutManager = if (tileMode) {
            GridLayoutManager(context, columns).also { manager ->
                manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        // Magazine tiles take one column, every other row spans the full width
                        val itemViewType = getAdapter()?.getItemViewType(position)
                        return if (itemViewType == 2) 1 else columns
                    }
                }
            }
        } else {
            LinearLayoutManager(context, VERTICAL, false)
        }
        // Set after the layout manager so the first layout already uses the chosen grid or list.
        setAdapter(this.adapter)
    }

    /**
     * Topics with a null or blank title are dropped before they reach the list. Magazines are
     * passed on unfiltered.
     */
    fun setTopicsAndMagazines(topics: List<TopicInfo>, magazines: List<TopicInfo>) =
        topicPickerList?.let {
            val filteredTopics = topics.filter { topic ->
                !topic.title.isNullOrBlank()
            }
            it.setTopicsAndMagazines(filteredTopics, magazines)
        }

    fun addTopicPickerGroup(topicPickerGroup: TopicPickerGroup) =
        topicPickerList?.addTopicPickerGroup(topicPickerGroup)

    /**
     * Rebinds every visible row.
     */
    fun notifyAdapterChanged() = getAdapter()?.notifyDataSetChanged()

    /** Takes the topics now marked selected as picks (e.g. the server's preselected ones). */
    fun updateSelectedTopics() = topicPickerList?.updateSelectedTopics()

    /** Adds what the server recommends to follow, topics and magazines each in a group of their own. */
    fun setRecommendedItems(recommendedItems: RecommendedItems) {
        // A group is added only when it has items. The topics group goes in before the magazines
        // group.
        if (recommendedItems.topics.isNotEmpty()) {
            addTopicPickerGroup(TopicPickerGroup(recommendedItems.topicsTitle, null, false, false, recommendedItems.topics))
        }
        if (recommendedItems.magazines.isNotEmpty()) {
            addTopicPickerGroup(TopicPickerGroup(recommendedItems.magazinesTitle, null, false, false, recommendedItems.magazines))
        }
    }

    /**
     * Returns to the top so the reset rows are shown from their start.
     */
    fun reset() {
        topicPickerList?.reset()
        scrollToPosition(0)
    }

    fun setSearchResults(searchResults: List<TopicInfo>, topicHeaderTitle: String?, magazineHeaderTitle: String?) {
        topicPickerList?.setSearchResults(searchResults, topicHeaderTitle, magazineHeaderTitle)
        scrollToPosition(0)
    }

    fun setMagazines(magazines: List<TopicInfo>) = topicPickerList?.setMagazines(magazines)

    /**
     * The listener sees each event before normal dispatch, including events bound for child views.
     * Its return value is ignored, so it can watch events but cannot consume them.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        onTouchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Nothing is registered on View itself, so this listener is reached only through
     * dispatchTouchEvent.
     */
    override fun setOnTouchListener(onTouchListener: OnTouchListener) {
        this.onTouchListener = onTouchListener
    }

    /**
     * Any other mode leaves the rows unchanged but still scrolls to the top.
     */
    fun setTabDisplayMode(mode: TabDisplayMode) {
        when (mode) {
            TabDisplayMode.FOLLOWING_ONLY -> topicPickerList?.showFollowingOnly()
            TabDisplayMode.MORE_TO_FOLLOW_ONLY -> topicPickerList?.showMoreToFollowOnly()
            else -> {}
        }
        scrollToPosition(0)
    }

    interface OnSelectedTopicsChangedListener {
        /**
         * Receives the full current selection, the item that changed and its new checked state.
         */
        fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo, checked: Boolean)
    }

    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), TopicPickerList.Contextual {
        override val context: Context get() = this@TopicPickerCloud.context

        /**
         * Created once and shared by every holder this adapter makes.
         */
        private val onTopicClickListener = OnClickListener { toggleTopicSelection(it) }
        private val onTileClickListener: (View, TopicInfo) -> Unit = { view, info -> toggleTileSelection(view, info) }

        // View types: 0 topic row, 1 header, 3 more toggle, anything else a magazine tile
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
            0 -> TopicRowViewHolder(
                LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false),
                onTopicClickListener,
            )

            1 -> HeaderRowViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.board_related_topic_row_header, parent, false)
            )

            3 -> MoreToggleViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.board_related_topic_more_toggle, parent, false)
            )

            else -> MagazineTileViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.board_related_magazine_item, parent, false),
                onTileClickListener,
            )
        }

        /**
         * Binds nothing when there is no list. Each cast relies on the row at this position having
         * the type that getItemViewType returned.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val topicRows = topicPickerList ?: return
            when (getItemViewType(position)) {
                0 -> (holder as TopicRowViewHolder).bindTopicRow(topicRows.rows()[position] as TopicRow)
                1 -> {
                    val headerRowViewHolder = holder as HeaderRowViewHolder
                    val headerRow = topicRows.rows()[position] as HeaderRow
                    headerRowViewHolder.headerRowTextView.text = headerRow.title()
                    // Example: in tile mode the first header gets spacing_24. Outside tile mode, a
                    // header at position 5 gets spacing_32.
                    val paddingRes = when {
                        tileMode && position == 0 -> R.dimen.spacing_24
                        tileMode -> R.dimen.spacing_12
                        position == 0 -> R.dimen.spacing_10
                        else -> R.dimen.spacing_32
                    }
                    headerRowViewHolder.setHeaderPadding(paddingRes)
                }
                3 -> (holder as MoreToggleViewHolder).bind(topicRows.rows()[position] as MoreToggleRow)
                else -> (holder as MagazineTileViewHolder).bind(topicRows.rows()[position] as MagazineTile)
            }
        }

        /**
         * Zero before configure, so no rows are created.
         */
        override fun getItemCount(): Int = topicPickerList?.rows()?.size ?: 0

        override fun getItemViewType(position: Int): Int {
            // Falls back to type 0 when there is no list or row.
            return topicPickerList?.rows()?.get(position)?.type ?: 0
        }

        private fun toggleTopicSelection(view: View) {
            val topicRows = topicPickerList ?: return
            // The tag is the TopicInfo stored by bindTopicRow for this tag view.
            val topicInfo = view.tag as TopicInfo
            // The selected state comes from what toggleSelection returns, not from flipping the
            // old flag.
            topicInfo.isSelected = topicRows.toggleSelection(topicInfo)
            // The listener runs before the view is updated, so it sees the new selection before
            // the UI shows it.
            onSelectedTopicsChangedListener?.onSelectedTopicsChanged(
                topicRows.selectedTopics(), topicInfo, topicInfo.isSelected
            )
            view.isSelected = topicInfo.isSelected
        }

        private fun toggleTileSelection(checkbox: View, info: TopicInfo) {
            val topicRows = topicPickerList ?: return
            info.isSelected = topicRows.toggleSelection(info)
            onSelectedTopicsChangedListener?.onSelectedTopicsChanged(
                topicRows.selectedTopics(), info, info.isSelected
            )
            // The checkbox is shown only while the tile is selected, matching the rule used in
            // bind.
            checkbox.visibility = if (info.isSelected) VISIBLE else GONE
        }
    }

    inner class TopicRowViewHolder(itemView: View, onClickListener: OnClickListener) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each row holds at most four topics. Topics past the fourth in a row are not shown.
         */
        private val topicTagViews: List<TopicTagView> by bindViews(
            R.id.topic_1, R.id.topic_2, R.id.topic_3, R.id.topic_4
        )

        init {
            topicTagViews.forEach { tagView ->
                tagView.setOnClickListener(onClickListener)
                tagView.setTouchScalingEnabled(true)
            }
        }

        fun bindTopicRow(topicRow: TopicRow) {
            val topics = topicRow.topics()
            // A row with 2 topics shows topic_1 and topic_2 and hides topic_3 and topic_4.
            topicTagViews.forEachIndexed { index, tagView ->
                if (index >= topics.size) {
                    tagView.visibility = GONE
                    return@forEachIndexed
                }
                val topicInfo = topics[index]
                // Recorded on every bind, so topics are counted as shown only once they are
                // scrolled into view.
                shownTopicsSet.add(topicInfo.remoteid)
                // Read back as the TopicInfo when this tag view is clicked.
                tagView.tag = topicInfo
                tagView.setTopicText(topicInfo.title)
                tagView.isSelected = topicInfo.isSelected
                tagView.visibility = VISIBLE
            }
        }
    }

    inner class HeaderRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerRowTextView: TextView by bindView(R.id.board_related_topic_row_header)

        /**
         * Only the top padding changes. The other three sides keep their current values.
         */
        fun setHeaderPadding(paddingResId: Int) {
            headerRowTextView.setPadding(
                headerRowTextView.paddingLeft,
                resources.getDimensionPixelSize(paddingResId),
                headerRowTextView.paddingRight,
                headerRowTextView.paddingBottom
            )
        }
    }

    inner class MoreToggleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView by bindView(R.id.board_related_topic_more_toggle)

        fun bind(row: MoreToggleRow) {
            val context = itemView.context
            val iconRes: Int
            val labelRes: String

            // Example: a collapsed "topic" row with followed items and count 7 gets the
            // followed-topics label with "7". Without followed items it gets the plain more-topics
            // label.
            if (row.isExpanded) {
                iconRes = R.drawable.ic_expand_less_small
                labelRes = context.getString(R.string.tune_show_less)
            } else {
                iconRes = R.drawable.ic_expand_more_small
                labelRes = when {
                    row.kind() == "topic" && row.hasFollowed() ->
                        context.getString(R.string.view_all_number_followed_topics, row.count().toString())
                    row.kind() == "topic" ->
                        context.getString(R.string.more_topics)
                    row.kind() == "magazine" && row.hasFollowed() ->
                        context.getString(R.string.view_all_number_followed_magazines, row.count().toString())
                    else ->
                        context.getString(R.string.more_magazines)
                }
            }
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, null,
                ViewUtils.getDrawable(context, iconRes),
                null
            )
            textView.text = labelRes
            // Set again on every bind so a recycled view toggles the row it currently shows.
            itemView.setOnClickListener { onToggleClick(row) }
        }

        private fun onToggleClick(row: MoreToggleRow) {
            // Any kind other than "topic" expands a magazine group.
            if (row.kind() == "topic") {
                topicPickerList?.expandTopicGroup(row.group())
            } else {
                topicPickerList?.expandMagazineGroup(row.group())
            }
        }
    }

    inner class MagazineTileViewHolder(itemView: View, private val onTileClickListener: (View, TopicInfo) -> Unit) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail by bindView<ImageView>(R.id.board_related_magazine_thumbnail)
        private val title by bindView<TextView>(R.id.board_related_magazine_title)
        private val byLine by bindView<TextView>(R.id.board_related_magazine_by)
        private val checkbox by bindView<ImageView>(R.id.board_related_magazine_checkbox)
        private val followers by bindView<TextView>(R.id.board_related_magazine_followers)

        fun bind(topicTile: MagazineTile) {
            val info = topicTile.info()
            // The checkbox view is passed so toggleTileSelection can show or hide it.
            itemView.setOnClickListener {
                onTileClickListener(checkbox, info)
            }
            title.text = info.title
            // The byline is empty text, not hidden, when there is no author.
            byLine.text = if (info.author.isNullOrEmpty()) "" else
                itemView.context.getString(R.string.toc_magazine_byline_lowercase, info.author)
            // Null is passed when followersFormatted is null or empty.
            ViewUtils.setTextOrGone(followers, if (info.followersFormatted.isNullOrEmpty()) null else
                itemView.context.getString(R.string.follower_header_view_placeholder_format, info.followersFormatted))
            // Uses the outer view's context, since this holder is an inner class.
            ImageManager.newRequestBuilder(context).withImageUrl(info.tileImage).intoImageView(thumbnail)
            // Reset on every bind so a recycled tile does not keep an earlier tile's checkbox
            // state.
            checkbox.visibility = if (info.isSelected) VISIBLE else GONE
        }
    }
}
