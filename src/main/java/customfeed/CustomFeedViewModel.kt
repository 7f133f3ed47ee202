/*
 * Backs a custom feed builder screen by holding the feed's title, description, ranking, chosen
 * sources and filter sources as Compose state or StateFlows for the UI to observe. Search text
 * goes through searchQuery, is debounced, and is handled by querySources, which reads
 * currentScreen to decide whether results feed the add-sources page or the filters page. Saving
 * branches on loadedFeed: it is set only after initializeFeedEditing's fetch succeeds, and until
 * then saveFeed creates a new board rather than updating one. Most repository calls run in
 * viewModelScope on Dispatchers.Default and write their results straight into the flows.
 */
package customfeed

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.flipboard.customFeed.WebdomainRepository
import com.flipboard.data.models.ValidSectionLink
import flipboard.gui.section.SectionLinkNavigator
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.updateSection
import flipboard.service.SectionEditEvent
import flipboard.service.User
import flipboard.service.SectionUpdateEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import model.BoardRanking
import resource.Resource

/**
 * The two lambdas are called once, while the fields below are being initialised, so
 * currentUserDisplayName and currentUserImageUrl are fixed for the life of this instance and never
 * refreshed.
 */
class CustomFeedViewModel(
    private val boardRepository: BoardRepository,
    private val sourcesRepository: SourcesRepository,
    private val webdomainRepository: WebdomainRepository,
    private val getCurrentUserImageUrl: (String) -> String,
    private val getCurrentUserDisplayName: () -> String
) : ViewModel() {

    /**
     * Null until the existing board loads in initializeFeedEditing. It decides between update and
     * create in saveFeed, and it is the baseline that hasUnsavedChanges compares against.
     */
    private var loadedFeed: BoardFeedSources? = null

    /**
     * querySources reads this before its network call and again after it, so moving to another
     * page while a request is in flight changes which branch stores the results.
     */
    private val screen = mutableStateOf(CustomFeedPage.Landing)
    /**
     * Always replaced through copy, so each write changes only the named fields and keeps the rest
     * of the landing page state.
     */
    private val editorState = MutableStateFlow(LandingPageUiState())
    val editorStateFlow: StateFlow<LandingPageUiState> = editorState

    private val selectedSources = MutableStateFlow<List<FeedSource>>(emptyList())
    val selectedSourcesFlow: StateFlow<List<FeedSource>> = selectedSources

    private val titleState = mutableStateOf("")
    private val descriptionState = mutableStateOf("")
    private val rankingState = mutableStateOf(BoardRanking.personalized)
    val currentUserDisplayName: String = getCurrentUserDisplayName()
    val currentUserImageUrl: String = getCurrentUserImageUrl("flipboard")
    /**
     * Starts as Loading and changes to InitialState only after init has fetched the user's
     * sources.
     */
    private val sourceSearchState = MutableStateFlow<FeedState>(FeedState.LoadingState)
    val sourceSearchStateFlow: StateFlow<FeedState> = sourceSearchState
    /**
     * Every FeedFilterAction here is built with a filter type, and each update passes the current
     * filterState.value.filter along, which carries the chosen FilterType across the Show, Hide,
     * Toggle and Message states.
     */
    private val filterState = MutableStateFlow<FeedFilterAction>(FeedFilterAction.HideFilterAction(FilterType.Inclusive))
    val filterStateFlow: StateFlow<FeedFilterAction> = filterState
    private val searchQuery = MutableStateFlow("")
    val searchQueryFlow: StateFlow<String> = searchQuery
    private val isLoading = mutableStateOf(true)
    private val recommendedSources = MutableStateFlow<List<FeedSource>>(emptyList())
    val recommendedSourcesFlow: StateFlow<List<FeedSource>> = recommendedSources
    private val filterSourceCandidates = MutableStateFlow<List<FeedSource>>(emptyList())
    private val filterSourceCandidatesFlow: StateFlow<List<FeedSource>> = filterSourceCandidates
    private val filteredSources = MutableStateFlow<List<FeedSource>>(emptyList())
    val filteredSourcesFlow: StateFlow<List<FeedSource>> = filteredSources
    private val searchResults = MutableStateFlow<List<FeedSource>>(emptyList())
    val searchResultsFlow: StateFlow<List<FeedSource>> = searchResults
    private val filterSources = MutableStateFlow<List<FilterSource>>(emptyList())
    val filterSourcesFlow: StateFlow<List<FilterSource>> = filterSources

    /**
     * These properties read and write Compose state, so UI code that reads them recomposes when
     * they change.
     */
    var ranking: BoardRanking; get() = rankingState.value; set(value) { rankingState.value = value }
    var currentScreen: CustomFeedPage; get() = screen.value; set(value) { screen.value = value }
    var title: String; get() = titleState.value; set(value) { titleState.value = value }
    var description: String; get() = descriptionState.value; set(value) { descriptionState.value = value }

    private fun filterSourcesByType(sources: List<FeedSource>, filter: FilterType): List<FeedSource> =
        markFeedSourcesByFilter(sources, filter, filterSources.value)

    /**
     * Runs after each filter add or remove. Both visible lists are marked again against the
     * current filter type and the new filterSources, so their marks follow the change.
     */
    private fun refreshFilteredSources() {
        val currentFilter = filterState.value.filter
        searchResults.value = filterSourcesByType(searchResults.value, currentFilter)
        filteredSources.value = filterSourcesByType(filteredSources.value, currentFilter)
    }

    // Marks each source list against the current selection and stores the marked lists.
    private fun updateSelectionState() {
        with(markFeedSourcesBySelection(recommendedSources.value, selectedSources.value)) {
            recommendedSources.value = this
            filterSourceCandidates.value = markFeedSourcesBySelection(filterSourceCandidates.value, selectedSources.value)
            searchResults.value = markFeedSourcesBySelection(searchResults.value, selectedSources.value)
        }
    }

    /**
     * On success, the recommended filter sources for the ids of the chosen sources are combined
     * with recommended domains and marked against the filters. On error the list is emptied. The
     * progress state is shown at the start and hidden at the end.
     */
    private fun loadRecommendedFilterSources(selectedFilter: FilterType) {
        viewModelScope.launch(Dispatchers.Default) {
            filterState.value = FeedFilterAction.ShowFilterAction(selectedFilter)
            val sourceIds = selectedSources.value.map { it.remoteId }
            when (val recommendedSources =
                sourcesRepository.getRecommendedFilterSources(selectedFilter, sourceIds)) {
                is Resource.Error -> {
                    filteredSources.value = emptyList()
                }
                is Resource.Success -> {
                    // Requests 10 domain recommendations, and each returned domain string becomes
                    // a Domain-type FeedSource whose id is built from that string.
                    val domains = webdomainRepository.getDomainRecommendations(10)
                    val users = domains.map {
                        FeedSource(
                            FeedSource.buildTopicId(it),
                            title = it,
                            imageUrl = null,
                            sourceType = FeedSourceType.Domain,
                            selected = false
                        )
                    }

                    // Repository recommendations come first in the list and the domain entries
                    // follow them.
                    filteredSources.value = filterSourcesByType(recommendedSources.data + users, selectedFilter)
                }
            }

            // Runs after both branches, so the filter progress indicator is also hidden when the
            // request failed.
            filterState.value = FeedFilterAction.HideFilterAction(selectedFilter)
        }
    }

    init {
        // The debounced collector starts before the initial fetch, so any query typed while that
        // fetch runs is still handled.
        observeSearchSources()

        viewModelScope.launch(Dispatchers.Default) {
            recommendedSources.value = sourcesRepository.getSourcesForUser(FlipboardManager.instance.currentUser)
            // The add page shows the user's own sources once they are in.
            sourceSearchState.value = FeedState.InitialState
        }
    }

    /**
     * Only the last value of a burst reaches querySources. For example, typing "te", "tec", then
     * "tech" less than 750 ms apart triggers a single query for "tech". A StateFlow does not
     * re-emit a value equal to its current one, so setting the same query again does not search
     * again.
     */
    private fun observeSearchSources() {
        viewModelScope.launch(Dispatchers.Default) {
            searchQuery
                .debounce(750L)
                .collect { query ->
                    if (query.isNotBlank()) {
                        querySources(query)
                    }
                }
        }
    }

    /**
     * Shows a progress state for the current page, then fetches matching sources. On failure it
     * posts an error message to that page's state. On success it builds a page-specific list.
     */
    private suspend fun querySources(query: String) {
        when (currentScreen) {
            CustomFeedPage.AddFilters -> {
                filterState.value = FeedFilterAction.ShowFilterAction(filterState.value.filter)
            }

            CustomFeedPage.AddSources -> {
                sourceSearchState.emit(
                    FeedState.LoadingState
                )
            }

            else -> {}
        }

        when (val sources = sourcesRepository.getRemoteFeedSources(query)) {
            is Resource.Error -> {
                when (currentScreen) {
                    CustomFeedPage.AddFilters -> {
                        filterState.emit(
                            FeedFilterAction.MessageFilterAction(
                                "There was an issue retrieving the source list",
                                filterState.value.filter
                            )
                        )
                    }
                    CustomFeedPage.AddSources -> {
                        sourceSearchState.emit(
                            FeedState.ErrorState(
                                "There was an issue retrieving the source list"
                            )
                        )
                    }
                    else -> {}
                }
            }
            is Resource.Success -> {
                when (currentScreen) {
                    CustomFeedPage.AddFilters -> {
                        // Results from the filters page also include up to 10 domains that match
                        // the query.
                        val domainResults = webdomainRepository.getClosestDomains(query, 10)
                        val domains =
                            domainResults.map {
                                FeedSource(
                                    FeedSource.buildTopicId(it),
                                    title = it,
                                    imageUrl = null,
                                    sourceType = FeedSourceType.Domain,
                                    selected = false
                                )
                            }

                        // For each element of the result, its topic sources are added first, then
                        // the domain list, then its profile sources. Magazine and RSS sources are
                        // left out of filter results.
                        val topics = ArrayList<FeedSource>()
                        sources.data.forEach {
                            topics.addAll(it.topicSources + domains + it.profileSources)
                        }
                        searchResults.value = filterSourcesByType(topics, filterState.value.filter)
                        // Toggle is posted only after searchResults has been filled, so observers
                        // that react to it already see the new list.
                        filterState.value = FeedFilterAction.ToggleFilterAction(filterState.value.filter)
                    }

                    // The add-sources page uses topic, magazine, profile and RSS sources but no
                    // domains. They are marked against the current selection, not against the
                    // filters.
                    CustomFeedPage.AddSources -> {
                        val results = ArrayList<FeedSource>()

                        sources.data.forEach {
                            results.addAll(
                                it.topicSources +
                                        it.magazineSources +
                                        it.profileSources + it.rssFeedSources
                            )
                        }

                        searchResults.value = markFeedSourcesBySelection(results, selectedSources.value)
                        sourceSearchState.value = FeedState.DoneState
                    }
                    else -> {}
                }
            }
        }
    }

    private fun showLanding() {
        navigateTo(CustomFeedPage.Landing)
    }

    /**
     * The filter type comes from the filterSource itself, so one callback serves every filter
     * type.
     */
    fun onFilterSourceSelected(
        filterSource: FilterSource,
        selected: Boolean,
    ) {
        if (selected) {
            addFilter(filterSource.filterType, filterSource)
        } else {
            removeFilter(filterSource.filterType, filterSource)
        }
    }

    /**
     * Does nothing when no board has been loaded. Otherwise it sends the full FeedSource and
     * FilterSource lists, announces the edit on the global event bus, and forces a non-prefetch
     * refresh of the section.
     */
    fun updateFeed() {
        viewModelScope.launch(Dispatchers.Default) {
            val loadedFeed = loadedFeed ?: return@launch

            boardRepository.updateExistingBoard(
                loadedFeed,
                title,
                description,
                ranking,
                selectedSources.value,
                filterSources.value
            )

            User.globalEventBus.post(
                SectionEditEvent(
                    FlipboardManager.instance.currentUser,
                    loadedFeed.section
                )
            )

            updateSection(
                loadedFeed.section,
                force = true,
                isPrefetch = false
            )

            // Set once the three calls above have returned. The UI can then close the builder.
            editorState.value = editorState.value.copy(feedFinished = true)
        }
    }

    /**
     * Stores a selected FilterSource and keeps the list sorted alphabetically by title. For
     * example, adding "Zebra" to ["Apple", "Mango"] gives ["Apple", "Mango", "Zebra"].
     */
    fun addFilter(
        filterType: FilterType,
        feedSource: FeedSource,
    ) {
        val newFilters = filterSources.value.toMutableList()
        val newFilter = feedSource.toFilterSource(filterType)
        newFilter.selected = true
        newFilters.add(newFilter)
        filterSources.value = newFilters.sortedBy { it.title }

        refreshFilteredSources()
    }

    /**
     * The equality check runs before apply sets selected on the passed object, and that object is
     * the one added. hasSources is not updated here; onAddSourcesDone recalculates it.
     */
    fun addSource(feedSource: FeedSource) {
        if (!selectedSources.value.contains(feedSource)) {
            selectedSources.value += feedSource.apply { selected = true }
            updateSelectionState()
        }
    }

    /**
     * The empty query also passes through the debounced collector, which ignores it because it is
     * blank.
     */
    fun clearSearch() {
        searchQuery.value = ""
        searchResults.value = emptyList()

        when (currentScreen) {
            CustomFeedPage.AddFilters -> {
                filterState
                    .value = FeedFilterAction.HideFilterAction(filterState.value.filter)
            }
            CustomFeedPage.AddSources -> {
                sourceSearchState.value = FeedState.InitialState
            }
            else -> {}
        }
    }

    /**
     * Unlike updateFeed, this sends only the remote ids of the chosen sources. On error it only
     * clears the loading flag. On success it posts an update event with the new board's remote id,
     * which is null if either safe call finds nothing.
     */
    private fun createFeed() {
        viewModelScope.launch(Dispatchers.Default) {
            val sourceIds = selectedSources.value.map { it.remoteId }
            when (val result =
                boardRepository.createNewBoard(
                    title,
                    description,
                    ranking,
                    sourceIds,
                    filterSources.value.toList()
                )) {
                is Resource.Error -> {
                    editorState.value = editorState.value.copy(showLoading = false)
                }
                is Resource.Success -> {
                    User.globalEventBus.post(
                        SectionUpdateEvent(
                            FlipboardManager.instance.currentUser,
                            result.data?.flapBoard?.remoteId
                        )
                    )
                    editorState.value = editorState.value.copy(feedFinished = true)
                }
            }
        }
    }

    fun navigateTo(screen: CustomFeedPage) {
        this.screen.value = screen
    }

    fun saveFeed() {
        // showLoading is set before the create-or-update branch, so the UI shows progress for both
        // paths.
        editorState.value = editorState.value.copy(showLoading = true)

        if (isEditingFeed()) {
            updateFeed()
        } else {
            createFeed()
        }
    }

    /**
     * Matches by equals against a newly converted FilterSource, and List.remove drops only the
     * first equal entry. If no entry is equal, the list is only re-sorted before the refresh.
     */
    fun removeFilter(
        filterType: FilterType,
        feedSource: FeedSource,
    ) {
        val newFilters = filterSources.value.toMutableList()
        newFilters.remove(feedSource.toFilterSource(filterType))

        filterSources.value = newFilters.sortedBy { it.title }

        refreshFilteredSources()
    }

    fun removeSource(feedSource: FeedSource) {
        val newSources = selectedSources.value.toMutableList()
        newSources.remove(feedSource)
        selectedSources.value = newSources
        updateSelectionState()
        // hasSources only turns false here. Turning it true again happens in onAddSourcesDone.
        if (selectedSources.value.isEmpty()) {
            editorState.value = editorState.value.copy(hasSources = false)
        }
    }

    fun selectFilter(
        filter: FilterType,
    ) {
        // The screen is switched first, so currentScreen is already AddFilters for any search that
        // starts while the recommendations load.
        navigateTo(CustomFeedPage.AddFilters)
        loadRecommendedFilterSources(filter)
    }

    fun resetSourceSearch() {
        sourceSearchState.value = FeedState.InitialState
    }

    /**
     * Returns without any change when the section has no remote id. The editor state is set to a
     * complete, has-sources state at once, before the board is fetched.
     */
    fun initializeFeedEditing(section: Section) {
        val sectionId = section.remoteId ?: return
        val initialEditorState = LandingPageUiState(
            titleComplete = true,
            hasSources = true,
            showLoading = false,
            feedFinished = false
        )
        editorState.value = initialEditorState

        viewModelScope.launch(Dispatchers.Default) {
            title = section.title ?: ""

            when (val existingBoard = boardRepository.getExistingBoard(sectionId)) {
                is Resource.Error -> {
                    sourceSearchState
                        .emit(FeedState.ErrorState("There was an issue retrieving the source list"))
                }
                is Resource.Success -> {
                    // A success that carries no data is reported the same way as an error.
                    val boardResult = existingBoard.data ?: run {
                        sourceSearchState
                            .emit(FeedState.ErrorState("There was an issue retrieving the source list"))
                        return@launch
                    }

                    val feedSources = boardResult.subsections
                        .map { boardSource -> boardSource.fromBoardItem() }

                    // loadedFeed is set before the editable fields below. From here on
                    // isEditingFeed is true, and the original board, section and converted sources
                    // are kept as the baseline for change detection.
                    loadedFeed = BoardFeedSources(
                        boardResult,
                        section,
                        feedSources
                    )

                    // A null description becomes "", and hasUnsavedChanges compares it in the same
                    // way.
                    description = boardResult.flapBoard.description ?: ""
                    ranking = boardResult.ranking
                    selectedSources.value = feedSources
                    filterSources.value = boardResult.filterSourcesOf()
                }
            }
        }
    }

    fun isEditingFeed() = loadedFeed != null

    /**
     * The Loading, Error and Success states are written into whichever FeedState is current at
     * each write. If sourceSearchState is replaced while the request runs, the result goes to the
     * new object. After a success the converted source passes through addSource, which skips
     * duplicates.
     */
    fun onAddRssFeedSelected(
        rssFeedUrl: String,
    ) {
        viewModelScope.launch(Dispatchers.Default) {
            sourceSearchState.value.state.value = ActionState.Loading
            when (val result = sourcesRepository.addRssFeedSource(rssFeedUrl)) {
                is Resource.Error -> {
                    sourceSearchState.value.state.value =
                        ActionState.Error(
                            result.errorInfo.message ?: "Error adding RSS feed, check that the link is valid."
                        )
                }
                is Resource.Success -> {
                    sourceSearchState.value.state.value = ActionState.Success
                    result.data?.fromRssFeed()?.let { addSource(it) }
                }
            }
        }
    }

    /**
     * Acts as a toggle. With A expanded, choosing A again collapses it to Default, while choosing
     * B expands B.
     */
    fun selectSection(
        selectedSection: TuningSection,
    ) {
        editorState.value =
            editorState.value.copy(
                expandableSectionState =
                    if (editorState.value.expandableSectionState == selectedSection) {
                        TuningSection.Default
                    } else {
                        selectedSection
                    }
            )
    }

    fun onRankingSelected(ranking: BoardRanking) {
        this.ranking = ranking
    }

    /**
     * Blank input such as "   " clears the search instead of being stored, so searchQuery only
     * ever holds non-blank text or "".
     */
    fun onSearchQueryChanged(newValue: String) {
        if (newValue.isNotBlank()) {
            searchQuery.value = newValue
        } else {
            clearSearch()
        }
    }

    fun onAddSourcesDone() {
        // hasSources is recalculated from the current selection each time the user leaves the
        // sources page.
        editorState.value = editorState.value.copy(hasSources = selectedSources.value.isNotEmpty())
        showLanding()
    }

    fun onBackToLanding() {
        showLanding()
    }

    fun openSource(context: Context, feedSource: FeedSource) {
        // Opens nothing for a source without an id. The source type's enum name is used as
        // the link type.
        feedSource.remoteId.takeIf { it.isNotBlank() }
            ?.let { ValidSectionLink(it, type = feedSource.sourceType.name, title = feedSource.title) }
            ?.let { validSectionLink ->
                val linkType = SectionLinkNavigator.create(validSectionLink)
                // The fixed string is passed to open together with the context.
                linkType.open(
                    context,
                    "custom_feed_builder"
                )
            }
    }

    /**
     * A blank title marks titleComplete false, but a non-blank one does not set it back to true.
     * That only happens when refreshTitleState is called.
     */
    fun onTitleChanged(newTitle: String) {
        title = newTitle
        if (newTitle.isBlank()) {
            editorState.value = editorState.value.copy(titleComplete = title.isNotBlank())
        }
    }

    fun refreshTitleState() {
        editorState.value = editorState.value.copy(titleComplete = title.isNotBlank())
    }

    /**
     * Always false when creating a new feed. When editing, any difference in title, description
     * (null treated as ""), ranking, chosen sources or filter sources compared with the loaded
     * board makes it true. For example, changing only the ranking returns true.
     */
    fun hasUnsavedChanges() =
        loadedFeed?.run {
            boardResult.flapBoard.title != title ||
                    (boardResult.flapBoard.description ?: "") != description ||
                    boardResult.ranking != ranking ||
                    !feedSources.sameContents(selectedSources.value) ||
                    !boardResult.filterSourcesOf().sameContents(filterSources.value)
        } ?: false
}
