/*
 * Renders the toxic comment confirmation string resource as HTML through HtmlText, passing an
 * empty format argument array.
 */
package app.commentary

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import flipboard.core.R
import ui.textview.HtmlText

class ToxicCommentConfirmationContent(
    private val screen: CommentScreen
) {
    @Composable
    fun renderConfirmationMessage() {
        HtmlText(
            htmlString = stringResource(R.string.toxic_comment_confirmation_message, *arrayOf<Any>())
        )
    }
}
