/*
 * Sends each new search text to onSearchQueryChanged, the same target SearchBarTextChangedRef
 * uses.
 */
package customfeed

class SearchTextChangedRef(private val viewModel: CustomFeedViewModel) : kotlin.jvm.functions.Function1<String, Unit> {
    override fun invoke(p0: String) = onSearchBarTextChanged2(p0)

    fun onSearchBarTextChanged2(p0: String) { viewModel.onSearchQueryChanged(p0) }
}
