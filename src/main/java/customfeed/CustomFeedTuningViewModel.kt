package customfeed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionEditEvent
import flipboard.service.User
import flipboard.service.updateSection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import resource.Resource

/**
 * Tuning a custom feed from one of its items: the item's topics, author and website are offered as
 * filters to leave out of the feed ([filterSources], those the feed leaves out already picked);
 * Update stores the picks as the feed's exclusions.
 */
class CustomFeedTuningViewModel(private val boardRepository: BoardRepository) : ViewModel() {

    private val state = MutableStateFlow(TuningState.Loading)
    val tuningState: StateFlow<TuningState> = state

    private val filters = MutableStateFlow<List<FilterSource>>(emptyList())
    val filterSources: StateFlow<List<FilterSource>> = filters

    private var loadedFeed: BoardFeedSources? = null
    private var feedFilters: List<FilterSource> = emptyList()

    /** Loads the feed [section]'s board and offers [item]'s topics, author and website as exclusions. */
    fun loadFilters(item: FeedItem, section: Section) {
        state.value = TuningState.Loading
        filters.value = emptyList()
        viewModelScope.launch(Dispatchers.Default) {
            val board = (boardRepository.getExistingBoard(section.customFeedId) as? Resource.Success)?.data
            if (board == null) {
                state.value = TuningState.Error
                return@launch
            }
            loadedFeed = BoardFeedSources(board, section, board.subsections.map { it.fromBoardItem() })
            feedFilters = board.filterSourcesOf()
            val excluded = feedFilters.filter { it.filterType == FilterType.Exclusive }
            filters.value = itemSources(item).map { source ->
                FilterSource(FilterType.Exclusive, source).apply {
                    selected = excluded.any { it.matchesRemoteId(source.remoteId) }
                }
            }
            state.value = TuningState.Updating
        }
    }

    /**
     * The user picked ([isSelected]) or dropped [filter]: marked on the offered filter itself (a
     * filter's equality ignores its mark, so a list with the mark changed would not count as a new
     * value; the row shows its own check).
     */
    fun setFilterSelected(filter: FilterSource, isSelected: Boolean) {
        filters.value.firstOrNull { it == filter }?.selected = isSelected
        state.value = TuningState.Updating
    }

    /** Stores the picked exclusions with the feed's other filters; Done when the server took them, else TryAgain. */
    fun onDoneClicked() {
        val feed = loadedFeed ?: return
        state.value = TuningState.Submitting
        viewModelScope.launch(Dispatchers.Default) {
            val offered = filters.value
            val kept = feedFilters.filterNot { existing ->
                existing.filterType == FilterType.Exclusive && offered.any { it.matchesRemoteId(existing.remoteId) }
            }
            val newFilters = kept + offered.filter { it.selected }
            val result = boardRepository.updateExistingBoard(
                feed, null, null, null, feed.feedSources, newFilters
            )
            if (result is Resource.Success) {
                feedFilters = newFilters
                User.globalEventBus.post(SectionEditEvent(FlipboardManager.instance.currentUser, feed.section))
                updateSection(feed.section, force = true, isPrefetch = false)
                state.value = TuningState.Done
            } else {
                state.value = TuningState.TryAgain
            }
        }
    }

    /** The item's topics, its author's profile and its website, as sources. */
    private fun itemSources(item: FeedItem): List<FeedSource> {
        val topics = item.relatedTopics.mapNotNull { link ->
            link.remoteid?.let { FeedSource(it, link.title ?: it, link.imageURL, FeedSourceType.Topic) }
        }
        val author = item.authorSectionLink?.let { link ->
            link.remoteid?.let { FeedSource(it, link.title ?: it, link.imageURL, FeedSourceType.Profile) }
        }
        val domain = item.sourceDomain?.let { FeedSource(FeedSource.buildTopicId(it), it, null, FeedSourceType.Domain) }
        return topics + listOfNotNull(author, domain)
    }
}
