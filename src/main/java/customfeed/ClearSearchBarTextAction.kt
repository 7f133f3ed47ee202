/*
 * A no-argument function object whose every call clears the view model's search.
 */
package customfeed

class ClearSearchBarTextAction(private val viewModel: CustomFeedViewModel) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() = clearSearchBarText2()

    fun clearSearchBarText2() { viewModel.clearSearch() }
}
