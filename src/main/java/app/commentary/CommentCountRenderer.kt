/*
 * Inside a lazy list item, shows ReflipsCountText with the number of entries that
 * CommentScreen.readFlipsList reads from the comments state.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.flipboard.data.models.Commentary

class CommentCountRenderer(
    private val comments: State<List<Commentary>>
) {
    @Composable
    fun LazyItemScope.renderCommentCount() {
        ReflipsCountText(CommentScreen.readFlipsList(comments).size)
    }
}
