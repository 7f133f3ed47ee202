package viewholders

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import comments.CommentaryHandler
import flipboard.core.R
import flipboard.gui.bindView
import flipboard.model.FeedItem
import ui.ViewUtils

/**
 * The button under a thread that starts a reply to it: the comment field then answers the thread
 * and gets the keyboard.
 */
class ReplyToThreadButtonViewHolder(private val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val button: TextView by bindView(R.id.commentary_reply_to_thread_button)

    /**
     * In the main conversation the button adds a comment (the first one when [count] is 0); in the
     * others it replies to that conversation.
     */
    fun bind(feedItem: FeedItem, commentaryHandler: CommentaryHandler, count: Int, isMainConversation: Boolean) {
        button.text = context.getString(
            when {
                !isMainConversation -> R.string.reply_to_thread_button
                count == 0 -> R.string.be_first_to_comment
                else -> R.string.add_comment_button
            },
        )
        button.setOnClickListener {
            commentaryHandler.setReplyToThread(feedItem)
            val input = commentaryHandler.commentInput
            input.requestFocus()
            ViewUtils.showKeyboard(input)
        }
    }
}
