package customfeed

import kotlinx.coroutines.CoroutineScope

internal class RefreshFeedCoroutine(private val presenter: CustomFeedPresenter) :
    suspend (CoroutineScope) -> Unit {
    /**
     * Runs as a suspend block; the only work is presenter.viewModel.saveFeedOrRefresh().
     */
    override suspend fun invoke(scope: CoroutineScope) {
        presenter.viewModel.saveFeedOrRefresh()
    }
}
