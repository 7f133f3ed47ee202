/*
 * Adapts a one-argument function call into a filter selection on the given CustomFeedViewModel.
 */
package customfeed

class AddFilterTopicRef(private val viewModel: CustomFeedViewModel) : kotlin.jvm.functions.Function1<FilterType, Unit> {
    override fun invoke(p0: FilterType) = goToAddFilterTopicScreen2(p0)

    fun goToAddFilterTopicScreen2(p0: FilterType) { viewModel.selectFilter(p0) }
}
