package customfeed

/** Passes search query changes to the CustomFeedViewModel. */
class SearchBarTextChangedRef(
    private val viewModel: CustomFeedViewModel,
) : Function1<String, Unit> {
    /**
     * Same forwarding as SearchTextChangedRef; the text passes straight through each time.
     */
    override fun invoke(p0: String) = onSearchBarTextChanged3(p0)

    fun onSearchBarTextChanged3(p0: String) {
        viewModel.onSearchQueryChanged(p0)
    }
}
