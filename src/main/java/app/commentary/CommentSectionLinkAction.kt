/*
 * Opens the comment's first section link, and does nothing when the links are null or the list is
 * empty.
 */
package app.commentary

import com.flipboard.data.models.Commentary

class CommentSectionLinkAction(
    private val commentary: Commentary,
    private val screen: CommentScreen
) : () -> Unit {
    override operator fun invoke() {
        val links = commentary.sectionLinks ?: return
        links.firstOrNull()?.let {
            CommentScreen.openSectionFromLink(screen, it)
        }
    }
}
