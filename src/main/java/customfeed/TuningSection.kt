/*
 * Names the expandable section on the landing page; LandingPageUiState starts at Default.
 */
package customfeed

enum class TuningSection {
    Default,
    EditTitle,
    Sources,
    Filters
}
