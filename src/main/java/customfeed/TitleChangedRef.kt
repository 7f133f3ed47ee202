/*
 * Each title edit passed to invoke is forwarded unchanged to viewModel.onTitleChanged.
 */
package customfeed

class TitleChangedRef(private val viewModel: CustomFeedViewModel) : kotlin.jvm.functions.Function1<String, Unit> {
    override fun invoke(p0: String) = onTitleChanged2(p0)

    fun onTitleChanged2(p0: String) { viewModel.onTitleChanged(p0) }
}
