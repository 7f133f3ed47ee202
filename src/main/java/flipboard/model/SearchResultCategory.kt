package flipboard.model

/** One category of search results (e.g. topics, magazines, profiles) with its items. */
class SearchResultCategory {
    var category: String? = null
    var categoryTitle: String? = null
    var searchResultItems: List<SearchResultItem>? = null
}
