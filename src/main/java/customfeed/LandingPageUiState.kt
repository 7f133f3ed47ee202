/*
 * Holds the landing page UI flags; isReady is true only when the title is complete and sources
 * exist.
 */
package customfeed

data class LandingPageUiState(
    val titleComplete: Boolean = false,
    val hasSources: Boolean = false,
    val showLoading: Boolean = false,
    val feedFinished: Boolean = false,
    val expandableSectionState: TuningSection = TuningSection.Default
) {
    val isReady: Boolean
        get() = titleComplete && hasSources
}
