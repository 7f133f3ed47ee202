/*
 * Wraps the view model as a function of a string, passing each call to onAddRssFeedSelected.
 */
package customfeed

class AddRssFeedRef(private val viewModel: CustomFeedViewModel) : kotlin.jvm.functions.Function1<String, Unit> {
    override fun invoke(p0: String) = onAddRssFeedSelected2(p0)

    fun onAddRssFeedSelected2(p0: String) { viewModel.onAddRssFeedSelected(p0) }
}
