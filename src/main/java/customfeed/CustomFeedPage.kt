package customfeed

/**
 * The pages of the custom feed builder: the landing page (title, sources, filters), adding and
 * reviewing sources, reviewing the filters and ranking, and adding filters.
 */
enum class CustomFeedPage {
    Landing,
    AddSources,
    ReviewSources,
    ReviewFilters,
    AddFilters,
}
