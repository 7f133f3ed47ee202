/*
 * Lets callers treat navigation as a plain function, so each CustomFeedPage passed in goes to
 * viewModel.navigateTo.
 */
package customfeed

class ChangeScreenRef(private val viewModel: CustomFeedViewModel) : kotlin.jvm.functions.Function1<CustomFeedPage, Unit> {
    override fun invoke(p0: CustomFeedPage) = onChangeScreen2(p0)

    fun onChangeScreen2(p0: CustomFeedPage) { viewModel.navigateTo(p0) }
}
