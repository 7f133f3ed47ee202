/*
 * Holds the current reply target for the comment input: either the whole thread of a FeedItem or
 * one Commentary in it. View holders set it through setReplyToComment and callers reset it with
 * setReplyToThread. searchMentions reads replyItem's commentary to offer author mentions.
 */
package comments

import android.content.Context
import flipboard.core.R
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import pb.l_2

class CommentaryHandler(val commentInput: FLMentionEditText) {
    var replyItem: FeedItem? = null
        private set
    var replyComment: Commentary? = null
        private set
    var replyTarget: CommentMode = CommentMode.REPLY_TO_THREAD
        private set

    fun searchMentions(context: Context, searchTerm: String): l_2<SearchResultItem> {
        val commentary = replyItem?.commentary
        val commentaryList = commentary?.commentary
        if (commentaryList != null) {
            val term = searchTerm.substring(1, searchTerm.length)
            val size = context.resources.getDimensionPixelSize(R.dimen.author_icon_size)
            return l_2.W(commentaryList)
                .L(MentionFilter(term))
                .e0(MentionMapper(context, size))
        }
        return l_2.I()
    }

    fun setReplyToComment(feedItem: FeedItem, comment: Commentary) {
        replyItem = feedItem
        replyComment = comment
        replyTarget = CommentMode.REPLY_TO_COMMENT
    }

    /**
     * Clears replyComment, so no earlier comment target survives a switch back to the thread.
     */
    fun setReplyToThread(feedItem: FeedItem?) {
        replyItem = feedItem
        replyComment = null
        replyTarget = CommentMode.REPLY_TO_THREAD
    }
}
