package customfeed

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Content of the custom feed screen for each [ScreenState].
 */
class ReviewContentRenderer(
    private val screen: CustomFeedScreen,
    private val sourceListState: State<List<FeedSource>>,
    private val filterListState: State<List<FilterSource>>,
    private val feedSourcesState: State<List<FeedSource>>,
    private val stringState: State<String>,
) {
    /**
     * Lets the renderer be called like a function with the animation scope and target state.
     * Rendering happens in renderContent.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, targetState: ScreenState) {
        this.`renderContent`(scope, targetState)
    }

    @Composable
    fun renderContent(scope: AnimatedContentScope, targetState: ScreenState) {
        when (targetState) {
            ScreenState.Landing -> {
                val currentContext = LocalContext.current
                val feedState = screen.viewModelAccessor.landingPageUiState.collectAsState()
                // Keyed on the event, so the handler runs once for each new event, not on every
                // recomposition. It receives the whole current landing state.
                LaunchedEffect(readSourceState(feedState).event) {
                    screen.handleLandingPageEvent(readSourceState(feedState))
                }
                // Controls the exit dialog. It is remembered only inside the Landing branch, so
                // leaving Landing resets it to closed.
                val openSourcesState = remember { mutableStateOf(false) }
                val ui = readSourceState(feedState)
                val isTitleEntered = ui.hasSources
                val title = screen.viewModelAccessor.title
                // A missing tip is shown as empty text rather than null.
                val titleTips = screen.viewModelAccessor.titleTips ?: ""
                val rawTitle = screen.viewModelAccessor.rawTitle
                val feedSources = sourceListState.value
                val feedFilters = filterListState.value
                val changeScreenViewModel = screen.viewModelAccessor::changeScreen
                val onBackClick = screen.viewModelAccessor::onLandingPageSectionClick
                val onAddSourcesClick = screen.viewModelAccessor::onTitleChanged
                val onReviewSourcesClick = screen.viewModelAccessor::onTitleEntered
                val selectedRankingOption = screen.viewModelAccessor.selectedRanking
                val abortCustomFeedCreation = screen.viewModelAccessor::onLandingPageComplete
                // Callback for when a source is selected
                val onSourceSelected = { source: FeedSource -> selectFeedSource(screen, currentContext, source) }
                
                // Finishes directly or asks for exit confirmation
                val onSourcesClicked = {
                    handleBackPress(screen, openSourcesState)
                }
                
                // Arguments are positional, so this order must match renderLandingPageEntry's
                // parameter order.
                screen.renderLandingPageEntry(
                    ui, isTitleEntered, title, titleTips, rawTitle, selectedRankingOption, feedSources, feedFilters,
                    changeScreenViewModel, onSourceSelected, onAddSourcesClick, onReviewSourcesClick, onBackClick, onSourcesClicked, abortCustomFeedCreation
                )
                
                // Show the exit confirmation dialog if needed
                AnimatedVisibility(visible = readFlag(openSourcesState)) {
                    // Dismissing only hides the dialog. The screen state and the activity are left
                    // as they are.
                    screen.ExitConfirmationDialog(onDismiss = { writeFlag(openSourcesState, false) })
                }
            }
            
            ScreenState.ReviewSources -> {
                // Render the source review UI
                screen.renderSourceReviewEntry(
                    sourceListState.value,
                    onSourceChecked = { source: FeedSource, checked: Boolean -> toggleSourceReview(screen, source, checked) },
                    onAddSourcesClick = { openAddSources(screen) },
                    onBackClick = { openLanding(screen) }
                )
            }
            
            ScreenState.AddSources -> {
                // Collected only while AddSources is shown, so these flows are not observed on
                // other screens.
                val landingPageStateSources = unwrapSourceState(screen.viewModelAccessor.addSourcesUiState.collectAsState())
                val landingPageSources = unwrapSourceList(screen.viewModelAccessor.sourceSearchResults.collectAsState())
                val customFeedSelectedSources = feedSourcesState.value
                val searchBarTextFeedData = stringState.value
                val onTextChag = screen.viewModelAccessor::clearSearchBarText
                val activityRequest = screen.viewModelAccessor::onSearchTextChanged
                val requestPermission = screen.viewModelAccessor::addRssFeed
                val onFeedSelected = { source: FeedSource, selected: Boolean -> toggleAddSource(screen, source, selected) }
                
                
                // The last argument is the done action. It also clears the search text, which
                // AddFilters shares through stringState.
                screen.renderSourceListEntry(
                    searchBarTextFeedData, landingPageStateSources, landingPageSources,
                    customFeedSelectedSources, onFeedSelected, requestPermission, onTextChag, activityRequest,
                    { finishAddSources(screen) }
                )
                
                // Keyed on Unit, so this runs once each time AddSources enters the composition,
                // not on recomposition.
                LaunchedEffect(Unit) {
                    screen.onAddSourcesShown()
                }
            }
            
            ScreenState.ReviewFilters -> {
                val filterState = filterListState.value
                val applyFilters = screen.viewModelAccessor::onFilterSelected
                val currentFeedOrder = screen.viewModelAccessor.selectedRanking
                val hideCustomFeedSourceInSourceListActivity = screen.viewModelAccessor::onRankingSelected
                val processAddedFeedItems = screen.viewModelAccessor::addFilterTopic
                val openAddSourcesScreen = screen.viewModelAccessor::setFilterComplete
                
                // Positional arguments. Their order must match renderFilterEditorEntry's
                // parameters.
                screen.renderFilterEditorEntry(
                    filterState, currentFeedOrder,
                    hideCustomFeedSourceInSourceListActivity, applyFilters,
                    processAddedFeedItems, openAddSourcesScreen
                )
            }
            
            ScreenState.AddFilters -> {                                    
                // Uses the same search text (stringState) and source list (feedSourcesState) as
                // AddSources.
                val currentSearchBarData = unwrapFilters(screen.viewModelAccessor.addFiltersUiState.collectAsState())
                val filterSearchList = unwrapFilterSearchList(screen.viewModelAccessor.filterSearchResults.collectAsState())
                val filterSearchSources = feedSourcesState.value
                val searchState = stringState.value
                val focusRequester = screen.viewModelAccessor::clearSearchBarText
                val onSearchTextCleared = screen.viewModelAccessor::onSearchTextChanged
                
                screen.renderAddFilters(
                    currentSearchBarData, filterSearchList, filterSearchSources,
                    searchState,
                    { filter: FilterType, source: FeedSource, choice: Boolean -> applyFilterChange(screen, filter, source, choice) },
                    focusRequester, onSearchTextCleared
                ) { openReviewFilters(screen) }
            }
        }
    }

    /**
     * Checking a filter for a source adds it, and unchecking removes it.
     */
    private fun applyFilterChange(
        screen: CustomFeedScreen,
        filterType: FilterType,
        source: FeedSource,
        choice: Boolean
    ) {
        if (choice) screen.viewModelAccessor.addFilter(filterType, source)
        else screen.viewModelAccessor.removeFilter(filterType, source)
    }

    /**
     * Clears the search text on leaving AddFilters, so the next search screen does not start with
     * this query.
     */
    private fun openReviewFilters(screen: CustomFeedScreen) {
        screen.viewModelAccessor.setScreenState(ScreenState.ReviewFilters)
        screen.viewModelAccessor.clearSearchBarText()
    }

    private fun readFlag(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun selectFeedSource(screen: CustomFeedScreen, context: Context, source: FeedSource) {
        screen.viewModelAccessor.selectFeedSource(context, source)
    }

    /**
     * Only a new feed with no unsaved changes closes at once. An existing feed always shows the
     * exit dialog, even with no changes.
     */
    private fun handleBackPress(screen: CustomFeedScreen, openSourcesState: MutableState<Boolean>) {
        if (screen.viewModelAccessor.isNewFeed() && !screen.viewModelAccessor.hasUnsavedChanges()) {
            screen.activity.finish()
        } else {
            writeFlag(openSourcesState, true)
        }
    }

    /**
     * Behaves the same as toggleAddSource. Both screens edit the same source selection.
     */
    private fun toggleSourceReview(screen: CustomFeedScreen, source: FeedSource, isSelected: Boolean) {
        // Adds or removes the source depending on the checkbox state
        if (isSelected) screen.viewModelAccessor.addSource(source)
        else screen.viewModelAccessor.removeSource(source)
    }

    private fun openAddSources(screen: CustomFeedScreen) {
        screen.viewModelAccessor.setScreenState(ScreenState.AddSources)
    }

    private fun openLanding(screen: CustomFeedScreen) {
        screen.viewModelAccessor.setScreenState(ScreenState.Landing)
    }

    private fun readSourceState(state: State<LandingPageUiState>): LandingPageUiState {
        return state.value
    }

    private fun unwrapSourceState(state: State<AddSourcesUiState>): AddSourcesUiState {
        return state.value
    }

    private fun unwrapSourceList(state: State<List<FeedSource>>): List<FeedSource> {
        return state.value
    }

    private fun toggleAddSource(screen: CustomFeedScreen, source: FeedSource, isSelected: Boolean) {
        if (isSelected) screen.viewModelAccessor.addSource(source)
        else screen.viewModelAccessor.removeSource(source)
    }

    /**
     * Ends source adding, then clears the shared search text, as openReviewFilters does.
     */
    private fun finishAddSources(screen: CustomFeedScreen) {
        screen.viewModelAccessor.finishAddingSources()
        screen.viewModelAccessor.clearSearchBarText()
    }

    private fun unwrapFilters(state: State<AddFiltersUiState>): AddFiltersUiState {
        return state.value
    }

    private fun unwrapFilterSearchList(state: State<List<FeedSource>>): List<FeedSource> {
        return state.value
    }
}
