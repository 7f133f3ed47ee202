/*
 * Renders the comment item's context item with ShowContextItem inside a lazy list item scope.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class CommentStickyHeaderRenderer(
    private val commentItem: CommentItem
) {
    @Composable
    fun LazyItemScope.renderStickyHeader() {
        ShowContextItem(contextItem = commentItem.contextItem)
    }
}
