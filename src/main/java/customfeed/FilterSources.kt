/*
 * Converts server filter definitions and recommended items into FilterSource lists.
 * buildFilterSources resolves each argument id against the section lookups. It drops ids that have
 * no lookup, and ids whose lookup produces no feed source.
 */
package customfeed

import ads.collapseWhitespace
import com.flipboard.networking.flap.data.RecommendedFilterItem
import model.FilterOperator
import model.FilterResponseModel
import feedmodel.FilterSectionsModel
import feedmodel.SectionLookup

/** Feed source types supported as filters. */
internal val supportedSourceTypes = listOf(
    FeedSourceType.Topic,
    FeedSourceType.Profile,
    FeedSourceType.Domain
)

internal fun FilterResponseModel.buildFilterSources(
    sectionLookup: List<SectionLookup>
): List<FilterSource> {
    // Indexes the lookups by remote id; if ids are duplicated, the last lookup wins.
    val initialLookup = sectionLookup.associateBy { it.remoteId }
    val outList = mutableListOf<FilterSource>()

    // Filters are only supported as a group with AND. Other operators are ignored
    if (type == FilterOperator.AND) {
        // Example: an AND filter with an ANY group of ids a and b and a NONE group of c yields a
        // and b as Inclusive, then c as Exclusive, in expression order. Groups of other types add
        // nothing.
        expressions?.forEach { group ->
            when (group.type) {
                FilterOperator.ANY -> FilterType.Inclusive
                FilterOperator.NONE -> FilterType.Exclusive
                else -> null
            }?.let { operator ->
                val filterSourceList = group.arguments?.mapNotNull { remoteId ->
                    val sectionLookupItem = initialLookup[remoteId]
                    val feedSource = sectionLookupItem?.let { safeSourceItem ->
                        safeSourceItem.toFeedSource()
                    }

                    if (sectionLookupItem == null || feedSource == null) {
                        null
                    } else {
                        FilterSource(operator, feedSource)
                    }
                }
                // Do not allow any nulls in list
                ?: emptyList()
                outList.addAll(filterSourceList)
            }
        }
    }

    return outList.toList()
}

/**
 * Returns an empty list when the model has no filters.
 */
internal fun FilterSectionsModel.filterSources(): List<FilterSource> {
    // Combine filter &  source data to populate local list
    return filters?.let { filterResponse -> filterResponse.buildFilterSources(this.sources) } ?: emptyList()
}

internal fun FeedSource.toFilterSource(filterType: FilterType): FilterSource {
    return FilterSource(filterType, this)
}

internal fun RecommendedFilterItem.toFilterSource(
    filterType: FilterType,
    feedSourceType: FeedSourceType
): FilterSource {

    // A missing id or display name becomes an empty string, and the title has its whitespace
    // collapsed.
    val feedSource = FeedSource(
        remoteId = remoteId ?: "",
        title = displayName?.collapseWhitespace() ?: "",
        imageUrl = null,
        sourceType = feedSourceType
    )

    return FilterSource(filterType, feedSource)
}
