package app.commentary

import app.social.Mention
import com.flipboard.data.models.Commentary

/**
 * What a new comment answers: the item itself (a top-level comment) or one comment of a thread
 * (a reply). The comment screen shows its author and text above the field, and a reply starts with
 * a mention of the author it answers.
 */
sealed class CommentSubmission {
    /** Whom the new comment answers, as shown in the "replying to" header. */
    abstract val authorName: String?

    /** The text being answered, shown under the header. */
    abstract val commentText: String?

    /** The mention put at the start of the draft; null when the draft starts empty. */
    abstract val mention: Mention?

    /** A top-level comment on the item: the header shows the item's flip attribution or caption. */
    data class ToItem(val commentItem: CommentItem) : CommentSubmission() {
        override val authorName: String? get() = commentItem.flipAttribution?.authorDisplayName
        override val commentText: String?
            get() = commentItem.flipAttribution?.text ?: commentItem.contextItem.captionText ?: commentItem.contextItem.title
        override val mention: Mention? get() = null
    }

    /** A reply to [replyTo]: posted under that comment, starting with a mention of its author. */
    data class Reply(val replyTo: Commentary) : CommentSubmission() {
        override val authorName: String? get() = replyTo.authorDisplayName
        override val commentText: String? get() = replyTo.text
        override val mention: Mention?
            get() {
                val userId = replyTo.userId ?: return null
                val displayName = replyTo.authorDisplayName ?: replyTo.authorUsername ?: return null
                return Mention(
                    displayName = displayName,
                    authorId = userId,
                    username = replyTo.authorUsername ?: displayName,
                    avatarSmall = replyTo.authorImage?.smallURL,
                )
            }
    }

    companion object {
        fun forItem(commentItem: CommentItem): CommentSubmission = ToItem(commentItem)

        fun forComment(commentary: Commentary): CommentSubmission = Reply(commentary)
    }
}
