/*
 * Each call ends the filter step by running onBackToLanding on the view model.
 */
package customfeed

class SetFilterCompleteRef(private val viewModel: CustomFeedViewModel) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() = onSetFilterComplete2()

    fun onSetFilterComplete2() { viewModel.onBackToLanding() }
}
