package viewholders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

/** The row of a thread that loads its comments not shown yet, with a spinner while they load. */
class CommentOverflowViewHolder(private val listener: Listener, itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface Listener {
        fun onCommentOverflowClick(commentOverflowHolder: CommentOverflowViewHolder)
    }

    private val label: TextView by bindView(R.id.commentary_comment_overflow_text)
    val progressView: View by bindView(R.id.commentary_comment_overflow_progress)

    /** The thread whose further comments this row loads; null until bound. */
    var resultItem: CommentaryResult.Item<FeedItem>? = null
        private set

    init {
        itemView.setOnClickListener { listener.onCommentOverflowClick(this) }
    }

    fun bind(resultItem: CommentaryResult.Item<FeedItem>, overflowCount: Int) {
        this.resultItem = resultItem
        label.text = itemView.resources.getQuantityString(R.plurals.commentary_comment_overflow_format, overflowCount, overflowCount)
        progressView.visibility = View.GONE
    }
}
