package flipboard.model.flapresponse

import flipboard.model.SearchResultItem

/**
 * One category of a section search (e.g. topics, magazines, profiles) with its items: a value of
 * a streamed search, or an element of a search stream's categories.
 */
class SectionSearchResponse {
    @JvmField var category: String? = null
    @JvmField var categoryTitle: String? = null
    @JvmField var searchResultItems: List<SearchResultItem> = emptyList()
}
