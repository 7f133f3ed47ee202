package customfeed

/**
 * Marks each feed source as selected when one of the [selectedFeedSources] of [currentFilterType] matches its remote id
 */
fun markFeedSourcesByFilter(feedSources: List<FeedSource>, currentFilterType: FilterType, selectedFeedSources: List<FilterSource>): List<FeedSource> =
    markFeedSourcesByFilterType(feedSources, currentFilterType, selectedFeedSources)

/**
 * Marks each feed source as selected when it equals one of the [selectedFeedSources]
 */
fun markFeedSourcesBySelection(feedSources: List<FeedSource>, selectedFeedSources: List<FeedSource>): List<FeedSource> =
    markFeedSourcesBySelectionList(feedSources, selectedFeedSources)

//PRIVATE
private fun markFeedSourcesByFilterType(feedSources: List<FeedSource>, currentFilterType: FilterType, selectedFeedSources: List<FilterSource>): List<FeedSource> {
    // Only filter sources of currentFilterType count; sources of other types never mark anything.
    val selectedFeedSourceObjects = selectedFeedSources.filter { it.filterType == currentFilterType }
    return feedSources.map {
        // Sets selected on the same FeedSource instances and returns them, so objects in the input
        // list change too.
        it.selected = selectedFeedSourceObjects.firstOrNull { selected -> it.matchesRemoteId(selected.remoteId) } != null
        it
    }
}

private fun markFeedSourcesBySelectionList(feedSources: List<FeedSource>, selectedFeedSources: List<FeedSource>): List<FeedSource> {
    return feedSources.map {
        // Matches by FeedSource equality, not by remote id.
        it.selected = selectedFeedSources.firstOrNull { selected -> it == selected } != null
        it
    }
}
