package comments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.service.Section
import util.DeviceInfo

/**
 * The head of the comments list: the item commented on, with its like button (the first row), or
 * the head of one further conversation about it (a global header).
 */
class CommentaryHeaderViewHolder(private val listener: Listener, itemView: View) : RecyclerView.ViewHolder(itemView) {

    interface Listener {
        /** The like button was tapped; [liked] is the state the user asks for. */
        fun onShareClick(activity: FlipboardActivity, liked: Boolean)
    }

    private val titleView: TextView by bindView(R.id.commentary_header_title)
    private val statsView: TextView by bindView(R.id.commentary_header_stats)
    private val likeButton: TextView by bindView(R.id.commentary_header_like)

    private var feedItem: FeedItem? = null

    init {
        likeButton.setOnClickListener {
            val item = feedItem ?: return@setOnClickListener
            val activity = DeviceInfo.findActivity(itemView.context) as? FlipboardActivity ?: return@setOnClickListener
            listener.onShareClick(activity, !item.isLiked())
        }
    }

    /** Shows the item of [section] itself, with its like button. */
    fun bind(section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        titleView.text = feedItem.strippedTitle ?: feedItem.plainText ?: section.title
        likeButton.visibility = if (feedItem.isLikeable) View.VISIBLE else View.GONE
        refresh()
    }

    /** Shows the head of a further conversation: what it is about and its counts. */
    fun bindGlobalHeader(resultItem: CommentaryResult.Item<FeedItem>) {
        feedItem = null
        likeButton.visibility = View.GONE
        val item = resultItem.item
        titleView.text = item?.authorDisplayName ?: item?.strippedTitle
        statsView.text = stats(resultItem.likeCount(true), resultItem.commentCount(true))
    }

    /** Re-reads the item's like state and counts (after the user liked it or commented). */
    fun refresh() {
        val item = feedItem ?: return
        likeButton.setText(if (item.isLiked()) R.string.unlike_button else R.string.like_button)
        val commentary = item.commentary
        statsView.text = stats(commentary.likeCount(), commentary.commentCount())
    }

    private fun stats(likes: Int, comments: Int): String {
        val resources = itemView.resources
        return resources.getQuantityString(R.plurals.commentary_likes_count_format, likes, likes) +
            resources.getString(R.string.list_tags_separator) +
            resources.getQuantityString(R.plurals.commentary_comments_count_format, comments, comments)
    }
}
