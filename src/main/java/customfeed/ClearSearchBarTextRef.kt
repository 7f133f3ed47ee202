/*
 * Does the same clearing as ClearSearchBarTextAction: each call runs clearSearch on the view
 * model.
 */
package customfeed

class ClearSearchBarTextRef(private val viewModel: CustomFeedViewModel) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() = clearSearchBarText3()

    fun clearSearchBarText3() { viewModel.clearSearch() }
}
