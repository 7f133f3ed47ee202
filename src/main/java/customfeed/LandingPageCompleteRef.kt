/*
 * Each call of this no-argument function saves the feed through the view model.
 */
package customfeed

class LandingPageCompleteRef(private val viewModel: CustomFeedViewModel) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() = onLandingPageComplete2()

    fun onLandingPageComplete2() { viewModel.saveFeed() }
}
