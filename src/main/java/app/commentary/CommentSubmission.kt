package app.commentary

import app.social.Mention
import com.flipboard.data.models.Commentary

/**
 * What a new comment answers: the item itself (a top-level comment) or one comment of a thread
 * (a reply). Whom it answers is the renderers' [ReplyTarget]: the comment screen shows its name and
 * text above the field, and the draft starts with its author mention.
 */
sealed class CommentSubmission {
    /** Whom the new comment answers; null for a top-level comment on an item nobody flipped. */
    abstract val target: ReplyTarget?

    val authorName: String? get() = target?.name

    val commentText: String? get() = target?.text

    val mention: Mention? get() = target?.authorMention

    /** A top-level comment on the item, answering its flip attribution when it has one. */
    data class ToItem(val commentItem: CommentItem, override val target: ReplyTarget?) : CommentSubmission()

    /** A reply to [replyTo]: posted under that comment. */
    data class Reply(val replyTo: Commentary) : CommentSubmission() {
        override val target: ReplyTarget get() = ReplyTarget.CommentaryMention(replyTo, replyTo.authorDisplayName)
    }

    companion object {
        /** The submission for a reply the renderers asked for: a comment's reply, else the item's. */
        fun of(target: ReplyTarget?, commentItem: CommentItem): CommentSubmission {
            val commentary = (target as? ReplyTarget.CommentaryMention)?.commentary
            return if (commentary != null) Reply(commentary) else ToItem(commentItem, target)
        }
    }
}
