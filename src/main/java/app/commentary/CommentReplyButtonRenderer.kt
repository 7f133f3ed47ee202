/*
 * Draws a floating reply button in an animated visibility scope; tapping it sends onReply the
 * item's flip attribution as a reply target, or null, with the missing-federation flag.
 */
package app.commentary

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.FloatingActionButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import flipboard.core.R

class CommentReplyButtonRenderer(
    private val commentItem: CommentItem,
    private val onReply: (ReplyTarget?, Boolean) -> Unit
) {
    @Composable
    fun AnimatedVisibilityScope.renderReplyButton() {
        // An alpha of 0.38 dims the brand red button when the user lacks federation; otherwise the
        // button is fully opaque.
        val color = colorResource(R.color.brand_red)
            .copy(alpha = if (commentItem.userIsMissingFederation) 0.38f else 1f)
        FloatingActionButton(
            onClick = {
                onReplyButtonClick(onReply, commentItem)
            },
            backgroundColor = color,
            content = CommentComposables.replyButtonContent
        )
    }

    private fun onReplyButtonClick(
        onReply: (ReplyTarget?, Boolean) -> Unit,
        commentItem: CommentItem
    ) {
        // A null attribution yields a null target, which the nullable first parameter of onReply
        // allows.
        val attribution = commentItem.flipAttribution
        onReply(
            attribution?.let { ReplyTarget.AttributionMention(it) },
            commentItem.userIsMissingFederation
        )
    }
}
