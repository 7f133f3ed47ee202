/*
 * Draws the exit confirmation dialog through the screen's own ExitConfirmationDialog, while a
 * shared boolean state passed in from outside decides whether it shows.
 */
package customfeed

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class ExitConfirmationContent(
    private val presenter: CustomFeedScreen,
    private val showExitConfirmationDialog: MutableState<Boolean>,
) {

    @Composable
    fun Content(scope: AnimatedVisibilityScope) {
        val isEditingFeed = presenter.viewModel.isEditingFeed()
        // remember keeps one dismiss lambda across recompositions, so the dialog gets a stable
        // callback that only sets the flag to false.
        val onDismiss = remember { { dismissExitDialog(showExitConfirmationDialog) } }
        presenter.ExitConfirmationDialog(isEditingFeed, onDismiss, { confirmExitDialog(presenter, showExitConfirmationDialog) })
    }

    private fun dismissExitDialog(state: MutableState<Boolean>) {
        state.value = false
    }

    private fun confirmExitDialog(screen: CustomFeedScreen, state: MutableState<Boolean>) {
        // Hides the dialog first, then finishing the activity closes the whole screen.
        state.value = false
        screen.activity.finish()
    }
}
