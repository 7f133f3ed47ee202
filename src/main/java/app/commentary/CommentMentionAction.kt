/*
 * Replies to a mention picked in a comment, passing that comment's section links to
 * CommentScreen.replyToMention.
 */
package app.commentary

import app.social.Mention
import com.flipboard.data.models.Commentary

class CommentMentionAction(
    private val screen: CommentScreen,
    private val commentary: Commentary
) : (Mention) -> Unit {
    override operator fun invoke(mention: Mention) {
        CommentScreen.replyToMention(screen, mention, commentary.sectionLinks)
    }
}
