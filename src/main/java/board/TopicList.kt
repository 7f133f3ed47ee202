package board

import android.content.Context
import android.view.View
import flipboard.core.R
import flipboard.gui.TopicTagView
import flipboard.gui.board.TopicPickerList
import flipboard.model.TopicInfo

/**
 * The rows of the topic picker's list: the topics in rows of at most [maxTopicsPerRow] that fit
 * the screen's width, or a single loading row, or nothing, as the [Mode] says.
 */
class TopicList(private val context: Context, private val maxTopicsPerRow: Int) {

    enum class Mode { TOPICS_LIST, LOADING, HIDE_ALL }

    sealed class Row(val viewType: Int) {
        /** One row of topics, left to right. */
        class Topic(val topics: List<TopicInfo>) : Row(VIEW_TYPE_TOPICS)

        object Loading : Row(VIEW_TYPE_LOADING)
    }

    private var topics: List<TopicInfo> = emptyList()
    private var mode = Mode.LOADING
    private var rows: List<Row> = listOf(Row.Loading)

    fun setTopics(topics: List<TopicInfo>) {
        this.topics = topics
        rebuild()
    }

    fun setMode(mode: Mode) {
        this.mode = mode
        rebuild()
    }

    fun getRows(): List<Row> = rows

    private fun rebuild() {
        rows = when (mode) {
            Mode.TOPICS_LIST -> TopicPickerList.packRows(topics, maxTopicsPerRow, rowWidth(), ::tagWidth).map { Row.Topic(it) }
            Mode.LOADING -> listOf(Row.Loading)
            Mode.HIDE_ALL -> emptyList()
        }
    }

    /** The width a row's tags share: the screen's, less the picker's and the row's padding. */
    private fun rowWidth(): Int = context.resources.run {
        displayMetrics.widthPixels - 2 * getDimensionPixelSize(R.dimen.topic_picker_padding) -
            2 * getDimensionPixelSize(R.dimen.topic_picker_tag_spacing)
    }

    /** A tag's measured width with the space after it, as [TopicRowView] lays it out. */
    private fun tagWidth(topic: TopicInfo): Int {
        val unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val tag = TopicTagView(context).apply { setTopicText(topic.title); measure(unspecified, unspecified) }
        return tag.measuredWidth + context.resources.getDimensionPixelSize(R.dimen.topic_picker_tag_spacing)
    }

    companion object {
        const val VIEW_TYPE_TOPICS = 0
        /** The picker's adapter inflates its loading row for this type. */
        const val VIEW_TYPE_LOADING = 1
    }
}
