/*
 * A no-argument callback whose every call runs refreshTitleState on the view model.
 */
package customfeed

class TitleEnteredRef(private val viewModel: CustomFeedViewModel) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() = onTitleEntered2()

    fun onTitleEntered2() { viewModel.refreshTitleState() }
}
