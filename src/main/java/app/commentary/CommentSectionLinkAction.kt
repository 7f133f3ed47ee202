package app.commentary

import app.social.SectionLinkPicker
import com.flipboard.data.models.Commentary

class CommentSectionLinkAction(
    private val commentary: Commentary,
    private val screen: CommentScreen
) : () -> Unit {
    override operator fun invoke() {
        val links = commentary.sectionLinks ?: return
        SectionLinkPicker.first(links)?.let {
            CommentScreen.openSectionFromLink(screen, it)
        }
    }
}
