package board

import android.content.Context
import flipboard.model.TopicInfo

/**
 * The rows of the topic picker's list: the topics in rows of at most [maxTopicsPerRow], or a
 * single loading row, or nothing, as the [Mode] says.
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
            Mode.TOPICS_LIST -> topics.chunked(maxTopicsPerRow).map { Row.Topic(it) }
            Mode.LOADING -> listOf(Row.Loading)
            Mode.HIDE_ALL -> emptyList()
        }
    }

    companion object {
        const val VIEW_TYPE_TOPICS = 0
        /** The picker's adapter inflates its loading row for this type. */
        const val VIEW_TYPE_LOADING = 1
    }
}
