/*
 * Fetches feed sources from FlapService on the IO dispatcher and turns network results into
 * Resource values. Two searches run in parallel under getRemoteFeedSources: one by category and
 * one over all items. Its result holds the groups from each search that succeeded, and it is an
 * error only when every search fails. Other methods add an RSS feed by URL, list a user's sections
 * as sources and map recommended filters to topic filter sources.
 */
package customfeed

import com.flipboard.networking.flap.data.SearchItemResult
import com.flipboard.networking.flap.data.SearchResultCategory
import com.flipboard.networking.flap.response.RssResponse
import flipboard.service.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import network.FlapService
import flipboard.io.FlipNetwork
import rss.RssFeed
import mapper.map
import resource.Resource
import resource.ErrorKind.ErrorInfo
import network.NetworkResult
import services.ServiceId

class SourcesRepository(
    private val flapService: FlapService
) {
    /**
     * The list is rebuilt on each access. getRemoteFeedSources runs every entry concurrently with
     * the same query, so a function added here joins the combined result.
     */
    private val sources: List<suspend (String) -> Resource<FeedSourceGroups>>
        get() = listOf(
            this::getFlipboardFeedSources, // function reference
            this::getFlipboardFeedSourcesAllSections
        )

    private suspend fun getFlipboardFeedSources(query: String): Resource<FeedSourceGroups> =
        withContext(Dispatchers.IO) {
            // fetch items from flipboard
            val result = flapService.searchCategories(query = query, maxNumberOfResults = 50)
            when (result) {
                is NetworkResult.Success -> {
                    val items: List<SearchResultCategory>? = result.value.categories
                    // The item lists of all categories are flattened into one list, and a null
                    // item list counts as empty.
                    val sources =
                        items?.flatMap { searchResultCategory -> searchResultCategory.items.orEmpty() }
                            ?.map { it.fromSearchItem() }
                            ?.filterNot {
                                // we filter out feed types we don't want to show
                                it.sourceType == FeedSourceType.Unknown
                            }
                    // A null category list leaves groups empty. A success with no categories then
                    // yields a FeedSourceGroups whose four lists are all empty.
                    val groups = sources?.groupBy { feedSource ->
                        feedSource.sourceType
                    }.orEmpty()
                    return@withContext Resource.Success(
                        data = FeedSourceGroups(
                            serviceId = ServiceId.flipboard,
                            topicSources = groups[FeedSourceType.Topic].orEmpty(),
                            magazineSources = groups[FeedSourceType.Magazine].orEmpty(),
                            profileSources = groups[FeedSourceType.Profile].orEmpty(),
                            rssFeedSources = groups[FeedSourceType.RssFeed].orEmpty()
                        )
                    )
                }

                else -> {
                    // Any network result that is not a success becomes an error with a default
                    // ErrorInfo, so the cause is not passed on.
                    return@withContext Resource.Error(errorInfo = ErrorInfo())
                }
            }
        }

    private suspend fun getFlipboardFeedSourcesAllSections(query: String): Resource<FeedSourceGroups> =
        withContext(Dispatchers.IO) {
            // fetch items from flipboard
            val result = flapService.searchItems(query = query, maxNumberOfResults = 200)
            when (result) {
                is NetworkResult.Success -> {
                    val items: List<SearchItemResult>? = result.value.items
                    // Only RssFeed items pass the filter, so grouping yields at most one key. The
                    // other lists of FeedSourceGroups are left at their defaults.
                    val searchItems = items?.map { it.fromSearchItem() }
                        ?.filter { it.sourceType == FeedSourceType.RssFeed }
                    val groups = searchItems?.groupBy { feedSource ->
                        feedSource.sourceType
                    }.orEmpty()
                    return@withContext Resource.Success(
                        data = FeedSourceGroups(
                            serviceId = ServiceId.flipboard,
                            rssFeedSources = groups[FeedSourceType.RssFeed].orEmpty()
                        )
                    )
                }

                else -> {
                    return@withContext Resource.Error(errorInfo = ErrorInfo())
                }
            }
        }


    suspend fun addRssFeedSource(url: String): Resource<RssFeed?> =
        withContext(Dispatchers.IO) {
            val response = flapService.addRssFeed(url = url)
            // Only the first response's feed becomes the data. An empty responses list, or a first
            // response without a feed, leaves the data null.
            val resource: Resource<RssFeed?> = response.map { result: RssResponse ->
                val result1 = result.responses.firstOrNull()
                result1?.feed
            }
            resource
        }

    fun getSourcesForUser(user: User): List<FeedSource> {
        // Sections for which FlipNetwork.isOptedOut is true are skipped, and sections whose
        // fromSection gives null are dropped. This runs on the caller's thread.
        return user.sections
            .filterNot { FlipNetwork.isOptedOut(it) }
            .mapNotNull { it.fromSection() }
    }

    suspend fun getRecommendedFilterSources(
        filterType: FilterType,
        topicIds: List<String>
    ): Resource<List<FilterSource>> = withContext(Dispatchers.IO) {
        val response =
            flapService.getRecommendedFilters(topicIds = topicIds)

        when (response) {
            is NetworkResult.Success -> {
                // A null items list still gives a success, holding an empty list.
                val items = response.value.items
                val results = mutableListOf<FilterSource>()
                // Every recommended item is tagged as a Topic source, whatever filterType is
                // passed in.
                items?.forEach { recommendedFilterItem ->
                    val filterSource = recommendedFilterItem.toFilterSource(
                        filterType,
                        FeedSourceType.Topic
                    )
                    results.add(
                        filterSource
                    )

                }
                Resource.Success(
                    data = results
                )
            }

            else -> {
                Resource.Error(errorInfo = ErrorInfo())
            }
        }
    }

    suspend fun getRemoteFeedSources(query: String): Resource<List<FeedSourceGroups>> =
        withContext(Dispatchers.IO) {
            // Each source runs in its own async child of this scope. awaitAll waits for all of
            // them, and if one throws, the whole call fails.
            val allSources = sources.map {
                async { it(query) }
            }.awaitAll()

            // if all sources are errors, we send a single error back
            if (allSources.filterIsInstance<Resource.Error<*>>().size == allSources.size) {
                return@withContext Resource.Error(errorInfo = ErrorInfo())
            }

            // The order follows the sources list, because awaitAll returns results in input order.
            return@withContext Resource.Success(
                allSources.filterIsInstance<Resource.Success<FeedSourceGroups>>()
                    .map { it.data })


        }
}
