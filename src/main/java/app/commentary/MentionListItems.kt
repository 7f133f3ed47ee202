package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.mentions.MentionView
import app.social.Mention

class MentionListItems(
    private val mentions: List<Mention>,
    private val screen: CommentScreen
) {
    @Composable
    fun LazyItemScope.renderMentionItem(index: Int) {
        val mention = mentions[index]
        MentionView.MentionContent(
            modifier = Modifier,
            mention = mention,
            onMentionPicked = MentionPickHandler(screen)
        )
    }
}
