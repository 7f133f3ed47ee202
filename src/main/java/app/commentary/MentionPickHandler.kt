/*
 * Inserts the picked mention, then passes the mention view model's text field text, read after the
 * insert, to the comment view model.
 */
package app.commentary

import app.social.Mention

class MentionPickHandler(
    private val screen: CommentScreen
) : (Mention) -> Unit {
    override operator fun invoke(mention: Mention) {
        CommentScreen.getMentionViewModelOf(screen).insertMention(mention)
        CommentScreen.getCommentViewModelOf(screen).onCommentTextChanged(
            CommentScreen.getMentionViewModelOf(
                screen
            ).getTextFieldValue().value.text
        )
    }
}
