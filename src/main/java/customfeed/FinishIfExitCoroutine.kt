/*
 * A suspend block that checks the landing page state once and finishes the activity if the feed is
 * finished.
 */
package customfeed

import androidx.compose.runtime.State as ComposeState
import kotlinx.coroutines.CoroutineScope

internal class FinishIfExitCoroutine(
    private val presenter: CustomFeedScreen,
    private val uiState: ComposeState<LandingPageUiState>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Reads the state at call time only, and a false flag does nothing.
        if (uiState.value.feedFinished) {
            presenter.activity.finish()
        }
    }
}
