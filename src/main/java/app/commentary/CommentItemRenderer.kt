/*
 * Draws a comment item's context item as a mention row in a lazy list, passing the enabled flag
 * through as isFlipAttribution.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.social.Mention

class CommentItemRenderer(
    private val commentItem: CommentItem,
    private val enabled: Boolean,
    private val screen: CommentScreen
) {
    @Composable
    fun LazyItemScope.renderItem() {
        ShowMentionItem(
            contextItem = commentItem.contextItem,
            isFlipAttribution = enabled
        ) { mention ->
            onMentionSelected(screen, commentItem, mention)
        }
    }

    /**
     * A picked mention goes to CommentScreen.replyToMention along with the section links of the
     * item's context item.
     */
    private fun onMentionSelected(
        screen: CommentScreen,
        commentItem: CommentItem,
        mention: Mention
    ) {
        CommentScreen.replyToMention(screen, mention, commentItem.contextItem.sectionLinks)
    }
}
