/*
 * Renders the mention at the given index with MentionContent. A new MentionPickHandler sends each
 * pick to the screen's mention and comment view models, and an index outside the list throws.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.mentions.MentionContent
import app.social.Mention

class MentionListItems(
    private val mentions: List<Mention>,
    private val screen: CommentScreen
) {
    @Composable
    fun LazyItemScope.renderMentionItem(index: Int) {
        val mention = mentions[index]
        MentionContent(
            modifier = Modifier,
            mention = mention,
            onMentionSelected = MentionPickHandler(screen)
        )
    }
}
