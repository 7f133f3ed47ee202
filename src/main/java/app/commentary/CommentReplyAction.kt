/*
 * On invoke, sends onReply a mention target built from the comment and its author display name,
 * plus the enabled flag.
 */
package app.commentary

import com.flipboard.data.models.Commentary

class CommentReplyAction(
    private val onReply: (ReplyTarget, Boolean) -> Unit,
    private val commentary: Commentary,
    private val enabled: Boolean
) : () -> Unit {
    override operator fun invoke() {
        onReply(
            ReplyTarget.CommentaryMention(commentary, commentary.authorDisplayName),
            enabled
        )
    }
}
