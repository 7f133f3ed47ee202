package customfeed

import kotlinx.coroutines.CoroutineScope

internal class RefreshFeedCoroutine(private val presenter: CustomFeedScreen) :
    suspend (CoroutineScope) -> Unit {
    /**
     * Runs as a suspend block; the only work is presenter.viewModel.saveFeed().
     */
    override suspend fun invoke(scope: CoroutineScope) {
        presenter.viewModel.saveFeed()
    }
}
