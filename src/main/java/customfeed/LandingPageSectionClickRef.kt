package customfeed

/** Forwards a click on a landing page expandable section to the CustomFeedViewModel. */
internal class LandingPageSectionClickRef(
    private val viewModel: CustomFeedViewModel,
) : Function1<TuningSection, Unit> {
    /**
     * Each click forwards the section once with no deduplication, so repeated clicks reach the
     * view model repeatedly.
     */
    override fun invoke(p0: TuningSection) {
        onLandingPageExpandableSectionClick2(p0)
    }

    fun onLandingPageExpandableSectionClick2(p0: TuningSection) {
        viewModel.selectSection(p0)
    }
}
