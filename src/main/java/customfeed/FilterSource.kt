/*
 * A feed source tagged as Inclusive or Exclusive. Equality uses matchesRemoteId plus the filter
 * type, and the hash uses remoteId plus the type. As a result, one source can appear twice, once
 * for each type.
 */
package customfeed

class FilterSource(
    remoteId: String,
    title: String,
    imageUrl: String?,
    sourceType: FeedSourceType,
    val filterType: FilterType,
    author: String?,
    metricsDisplay: String?,
    selected: Boolean = false
) : FeedSource(
    remoteId,
    title,
    imageUrl,
    sourceType,
    author,
    metricsDisplay,
    selected
) {

    /**
     * Copies every field of an existing source, including its selected flag.
     */
    constructor(filterType: FilterType, feedSource: FeedSource) : this(
        feedSource.remoteId,
        feedSource.title,
        feedSource.imageUrl,
        feedSource.sourceType,
        filterType,
        feedSource.author,
        feedSource.metricsDisplay,
        feedSource.selected
    )

    override fun equals(other: Any?): Boolean {
        return other is FilterSource && (matchesRemoteId(other.remoteId) && filterType == other.filterType)
    }

    override fun hashCode(): Int {
        return remoteId.hashCode() + filterType.hashCode()
    }

}
