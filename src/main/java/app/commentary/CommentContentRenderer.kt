/*
 * Inside a lazy list item, draws commentCountHeader with the tree node's totalComments value.
 */
package app.commentary

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class CommentContentRenderer(
    private val node: CommentTreeNode
) {
    @Composable
    fun LazyItemScope.renderContent() {
        commentCountHeader(node.totalComments)
    }
}
