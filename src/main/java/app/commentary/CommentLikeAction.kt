/*
 * Handles a like tap on a comment: unfederated users get SectionActions.showUnfederatedLikeDialog,
 * and everyone else sends the toggled like state to the comment view model and flips the local
 * liked state.
 */
package app.commentary

import androidx.compose.runtime.MutableState
import com.flipboard.data.models.Commentary
import flipboard.gui.section.SectionActions

class CommentLikeAction(
    private val unfederated: Boolean,
    private val screen: CommentScreen,
    private val commentary: Commentary,
    private val liked: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        // Returning here means neither a like request nor a local state change happens for
        // unfederated users.
        if (unfederated) {
            SectionActions.showUnfederatedLikeDialog(CommentScreen.getActivityOf(screen))
            return
        }
        val commentaryViewModel =
            CommentScreen.getCommentViewModelOf(screen)
        // The !! throws a NullPointerException when the commentary id is null, before anything is
        // sent.
        val cid = commentary.id!!
        // Send the toggled like state, then flip the local state to match
        commentaryViewModel.setLiked(cid, !CommentScreen.readFocusFlag(liked))
        CommentScreen.writeFocusFlag(liked, !CommentScreen.readFocusFlag(liked))
    }
}
