/*
 * Chooses what to compose for the current `CustomFeedPage`. Each of the five branches reads state
 * from `screen.viewModel` flows via `collectAsState` or from the `State` holders given to the
 * constructor. It then hands that state and view-model callbacks to one of `screen`'s page
 * composables. Pages change only when a callback calls `navigateTo` or another view-model action.
 * The only state kept here is a remembered exit-dialog flag on the Landing page. Several actions
 * call `clearSearch` after their main step, so the search state is cleared when those pages are
 * left.
 */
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
 * Content of the custom feed screen for each [CustomFeedPage].
 */
class ReviewContentRenderer(
    private val screen: CustomFeedScreen,
    private val sourceListState: State<List<FeedSource>>,
    private val filterListState: State<List<FilterSource>>,
    private val feedSourcesState: State<List<FeedSource>>,
    private val stringState: State<String>,
) {
    /**
     * As an `operator invoke`, the renderer can be called like a function with `(scope, page)`
     * wherever such a content lambda is expected. It simply delegates.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, targetState: CustomFeedPage) {
        this.`renderContent`(scope, targetState)
    }

    @Composable
    fun renderContent(scope: AnimatedContentScope, targetState: CustomFeedPage) {
        when (targetState) {
            CustomFeedPage.Landing -> {
                val currentContext = LocalContext.current
                val feedState = screen.viewModel.editorStateFlow.collectAsState()
                // The effect restarts whenever `feedFinished` changes. It also runs on first
                // composition, when the value may be false, so it checks again before finishing
                // the activity.
                LaunchedEffect(readSourceState(feedState).feedFinished) {
                    if (readSourceState(feedState).feedFinished) screen.activity.finish()
                }
                // `remember` keeps the dialog flag across recompositions of this branch only.
                // Leaving Landing drops it, so returning starts with the dialog hidden.
                val openSourcesState = remember { mutableStateOf(false) }
                // Reads the collected state into one value that every later argument uses.
                val ui = readSourceState(feedState)
                val isTitleEntered = ui.hasSources
                val title = screen.viewModel.title
                val titleTips = screen.viewModel.currentUserDisplayName
                val rawTitle = screen.viewModel.currentUserImageUrl
                val feedSources = sourceListState.value
                val feedFilters = filterListState.value
                val changeScreenViewModel = screen.viewModel::navigateTo
                val onBackClick = screen.viewModel::selectSection
                val onAddSourcesClick = screen.viewModel::onTitleChanged
                val onReviewSourcesClick = screen.viewModel::refreshTitleState
                val selectedRankingOption = screen.viewModel.ranking
                // These locals are passed to `LandingPage` by position, so each one binds to
                // whatever parameter sits at its index, whatever the local is called.
                val abortCustomFeedCreation = screen.viewModel::saveFeed
                // Callback for when a source is selected
                val onSourceSelected = { source: FeedSource -> selectFeedSource(screen, currentContext, source) }
                
                // Finishes directly or asks for exit confirmation
                val onSourcesClicked = {
                    handleBackPress(screen, openSourcesState)
                }
                
                // Arguments are positional, so this order must match LandingPage's
                // parameter order.
                screen.LandingPage(
                    ui, isTitleEntered, title, titleTips, rawTitle, selectedRankingOption, feedSources, feedFilters,
                    changeScreenViewModel, onSourceSelected, onAddSourcesClick, onReviewSourcesClick, onBackClick, onSourcesClicked, abortCustomFeedCreation
                )
                
                // Show the exit confirmation dialog if needed
                AnimatedVisibility(visible = readFlag(openSourcesState)) {
                    // "Continue editing" only hides the dialog. "Exit" finishes the activity
                    // without calling any view-model save.
                    screen.ExitConfirmationDialog(screen.viewModel.isEditingFeed(), onContinueEditing = { writeFlag(openSourcesState, false) }, onExitFeed = { screen.activity.finish() })
                }
            }
            
            // A checkbox change adds or removes the source. The add and back buttons only
            // navigate.
            CustomFeedPage.ReviewSources -> {
                // Render the source review UI
                screen.ReviewSourcesScreen(
                    sourceListState.value,
                    onSourceSelected = { source: FeedSource, checked: Boolean -> toggleSourceReview(screen, source, checked) },
                    onAddButtonClicked = { openAddSources(screen) },
                    onBackButtonClicked = { openLanding(screen) }
                )
            }
            
            CustomFeedPage.AddSources -> {
                // Search results and recommendations are collected here, so this branch recomposes
                // whenever either flow emits.
                val landingPageStateSources = unwrapSourceState(screen.viewModel.sourceSearchStateFlow.collectAsState())
                val landingPageSources = unwrapSourceList(screen.viewModel.recommendedSourcesFlow.collectAsState())
                val customFeedSelectedSources = feedSourcesState.value
                val searchBarTextFeedData = stringState.value
                val onTextChag = screen.viewModel::clearSearch
                val activityRequest = screen.viewModel::onSearchQueryChanged
                val requestPermission = screen.viewModel::onAddRssFeedSelected
                val onFeedSelected = { source: FeedSource, selected: Boolean -> toggleAddSource(screen, source, selected) }
                
                
                // The arguments are positional. The trailing lambda finishes adding sources and
                // clears the search.
                screen.AddSourcesScreen(
                    searchBarTextFeedData, landingPageStateSources, landingPageSources,
                    customFeedSelectedSources, onFeedSelected, requestPermission, onTextChag, activityRequest,
                    { finishAddSources(screen) }
                )
                
                // A `Unit` key runs this once each time the AddSources branch enters composition.
                // It runs after that first frame is committed, so the first frame still shows the
                // search state from before the reset.
                LaunchedEffect(Unit) {
                    screen.viewModel.resetSourceSearch()
                }
            }
            
            CustomFeedPage.ReviewFilters -> {
                // The filter list and the current ranking are read during composition, so a change
                // to either recomposes this screen.
                val filterState = filterListState.value
                val applyFilters = screen.viewModel::onFilterSourceSelected
                val currentFeedOrder = screen.viewModel.ranking
                val hideCustomFeedSourceInSourceListActivity = screen.viewModel::onRankingSelected
                val processAddedFeedItems = screen.viewModel::selectFilter
                val openAddSourcesScreen = screen.viewModel::onBackToLanding
                
                // Positional arguments. Their order must match ReviewFiltersScreen's
                // parameters.
                screen.ReviewFiltersScreen(
                    filterState, currentFeedOrder,
                    hideCustomFeedSourceInSourceListActivity, applyFilters,
                    processAddedFeedItems, openAddSourcesScreen
                )
            }
            
            CustomFeedPage.AddFilters -> {                                    
                // Collects the filter state and the search results for the AddFilters page.
                val currentSearchBarData = unwrapFilters(screen.viewModel.filterStateFlow.collectAsState())
                val filterSearchList = unwrapFilterSearchList(screen.viewModel.filteredSourcesFlow.collectAsState())
                val filterSearchSources = feedSourcesState.value
                val searchState = stringState.value
                val focusRequester = screen.viewModel::clearSearch
                val onSearchTextCleared = screen.viewModel::onSearchQueryChanged
                
                // The lambda maps a checkbox change to `applyFilterChange`. The trailing lambda
                // returns to ReviewFilters.
                screen.AddFiltersScreen(
                    currentSearchBarData, filterSearchList, filterSearchSources,
                    searchState,
                    { filter: FilterType, source: FeedSource, choice: Boolean -> applyFilterChange(screen, filter, source, choice) },
                    focusRequester, onSearchTextCleared
                ) { openReviewFilters(screen) }
            }
        }
    }

    /**
     * With `choice` true this calls `addFilter(filterType, source)`; with false it calls
     * `removeFilter` with the same pair.
     */
    private fun applyFilterChange(
        screen: CustomFeedScreen,
        filterType: FilterType,
        source: FeedSource,
        choice: Boolean
    ) {
        if (choice) screen.viewModel.addFilter(filterType, source)
        else screen.viewModel.removeFilter(filterType, source)
    }

    /**
     * It navigates first and then clears the search, the same order `finishAddSources` uses.
     */
    private fun openReviewFilters(screen: CustomFeedScreen) {
        screen.viewModel.navigateTo(CustomFeedPage.ReviewFilters)
        screen.viewModel.clearSearch()
    }

    private fun readFlag(state: MutableState<Boolean>): Boolean {
        return state.value
    }

    private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    /**
     * The composition's `LocalContext` is captured when the lambda is built, so `openSource`
     * receives the context that was current when Landing composed.
     */
    private fun selectFeedSource(screen: CustomFeedScreen, context: Context, source: FeedSource) {
        screen.viewModel.openSource(context, source)
    }

    /**
     * The activity finishes at once only when the feed is not being edited and there are no
     * unsaved changes. For example, editing an existing feed with nothing changed still gives
     * `isEditingFeed() == true`, so the confirmation dialog opens instead.
     */
    private fun handleBackPress(screen: CustomFeedScreen, openSourcesState: MutableState<Boolean>) {
        if (!screen.viewModel.isEditingFeed() && !screen.viewModel.hasUnsavedChanges()) {
            screen.activity.finish()
        } else {
            writeFlag(openSourcesState, true)
        }
    }

    /**
     * Checked calls `addSource`; unchecked calls `removeSource`. `toggleAddSource` below applies
     * the same rule for the AddSources page.
     */
    private fun toggleSourceReview(screen: CustomFeedScreen, source: FeedSource, isSelected: Boolean) {
        // Adds or removes the source depending on the checkbox state
        if (isSelected) screen.viewModel.addSource(source)
        else screen.viewModel.removeSource(source)
    }

    private fun openAddSources(screen: CustomFeedScreen) {
        screen.viewModel.navigateTo(CustomFeedPage.AddSources)
    }

    private fun openLanding(screen: CustomFeedScreen) {
        screen.viewModel.navigateTo(CustomFeedPage.Landing)
    }

    /**
     * These unwrap helpers run during composition, so reading `.value` through them still
     * subscribes the calling branch to recomposition.
     */
    private fun readSourceState(state: State<LandingPageUiState>): LandingPageUiState {
        return state.value
    }

    private fun unwrapSourceState(state: State<FeedState>): FeedState {
        return state.value
    }

    private fun unwrapSourceList(state: State<List<FeedSource>>): List<FeedSource> {
        return state.value
    }

    private fun toggleAddSource(screen: CustomFeedScreen, source: FeedSource, isSelected: Boolean) {
        if (isSelected) screen.viewModel.addSource(source)
        else screen.viewModel.removeSource(source)
    }

    /**
     * `onAddSourcesDone` runs before `clearSearch`, so it sees the search state as it was when the
     * user finished.
     */
    private fun finishAddSources(screen: CustomFeedScreen) {
        screen.viewModel.onAddSourcesDone()
        screen.viewModel.clearSearch()
    }

    private fun unwrapFilters(state: State<FeedFilterAction>): FeedFilterAction {
        return state.value
    }

    private fun unwrapFilterSearchList(state: State<List<FeedSource>>): List<FeedSource> {
        return state.value
    }
}
