/*
 * Builds a custom feed editor as several Compose pages that share one activity-scoped view model.
 * Content collects the view model's state flows and shows one page at a time, chosen by
 * viewModel.currentScreen. The pages are the landing page (title, sources, filters), the add and
 * review pages for sources, and the review and add pages for filters. Each page gets plain values
 * and callbacks, and user actions go back through those callbacks into the view model, whose new
 * state recomposes the screen. The companion builds the launching intent and rebuilds the
 * presenter from it, carrying a section when an existing feed is edited.
 */
package customfeed

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ExposedDropdownMenuBox
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.DefaultLifecycleObserver
import avatars.Avatar
import app.compose.components.IconActionButton as ActionIconButton
import app.ui.components.PillButton
import app.ui.components.PillButtonColors
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.composeBridge.PresenterType
import com.flipboard.composeBridge.BridgePresenter
import com.flipboard.ui.core.R
import app.ui.dialogs.ConfirmationDialog
import intents.IntentExtras as ScreenExtras
import flipboard.service.Section
import java.util.Locale
import model.BoardRanking as Ranking
import textfields.TitleTextFieldColors
import theme.AppTheme
import theme.AppTypography

/**
 * Presenter that draws into the given activity. A non-null section puts the view model into
 * editing for that feed during construction, before Content is first composed.
 */
class CustomFeedScreen(
    internal val activity: ComponentActivity,
    section: Section?,
    navFrom: String
) : BridgePresenter {

    /**
     * viewModels() scopes the instance to the activity's ViewModelStore. It is created lazily on
     * first access, which is in init when a section is given and otherwise in Content. It outlives
     * configuration changes, and every presenter built on the same activity gets the same
     * instance.
     */
    internal val viewModel: CustomFeedViewModel by activity.viewModels()

    init {
        // Without a section no initialization call is made here, so the view model keeps whatever
        // starting state it builds for itself.
        if (section != null) {
            viewModel.initializeFeedEditing(section)
        }
    }

    /**
     * The returned observer overrides none of the callbacks, so lifecycle events cause no work in
     * this presenter; screen state lives in the view model.
     */
    override fun getLifecycleObserver(): DefaultLifecycleObserver = object : DefaultLifecycleObserver {}

    @Composable
    override fun Content() {
        // The collectAsState overload without an initial value exists only for StateFlow, so each
        // value starts from the flow's current value. Any emission recomposes Content, and the
        // values are handed down as parameters so the page functions below read only what they are
        // given.
        val searchBarText by viewModel.searchQueryFlow.collectAsState()
        val userFollowingSources by viewModel.recommendedSourcesFlow.collectAsState()
        // searchResultSources serves both AddSources and AddFilters (as filterSearchSources), and
        // searchBarText is shared by both pages. A query typed on one page is therefore still
        // present on the other unless clearSearch runs.
        val searchResultSources by viewModel.searchResultsFlow.collectAsState()
        val filters by viewModel.filterSourcesFlow.collectAsState()
        val landingPageState by viewModel.editorStateFlow.collectAsState()
        val selectedSources by viewModel.selectedSourcesFlow.collectAsState()
        val remoteSourcesState by viewModel.sourceSearchStateFlow.collectAsState()
        val addFiltersState by viewModel.filterStateFlow.collectAsState()
        val filterSuggestionSources by viewModel.filteredSourcesFlow.collectAsState()
        // Held with remember, not rememberSaveable, so the dialog's visibility is lost if the
        // activity is recreated. Only the landing page's back action sets it to true.
        var showExitDialog by remember { mutableStateOf(false) }

        // Once the feed is stored (made or edited), the screen closes.
        LaunchedEffect(landingPageState.feedFinished) {
            // The effect restarts whenever feedFinished changes and also runs once on first
            // composition, so this check keeps it from finishing the activity while the value is
            // still false.
            if (landingPageState.feedFinished) {
                activity.finish()
            }
        }

        AppTheme {
            // The content lambda must branch on page, not on viewModel.currentScreen. During the
            // transition the outgoing page is still composed with its own target value, and
            // reading the view model there would render the new page twice.
            AnimatedContent(
                targetState = viewModel.currentScreen,
                label = "customfeedPageAnimator"
            ) { page ->
                when (page) {
                    // Done, the close icon and system back all call onAddSourcesDone. Picks go
                    // through onSourceSelected, which splits them into addSource or removeSource.
                    CustomFeedPage.AddSources -> AddSourcesScreen(
                        searchBarText = searchBarText,
                        remoteSourcesState = remoteSourcesState,
                        userFollowingSources = userFollowingSources,
                        searchResultSources = searchResultSources,
                        onSourceSelected = ::onSourceSelected,
                        onAddRssFeedSearch = viewModel::onAddRssFeedSelected,
                        onSearchBarCleared = viewModel::clearSearch,
                        onSearchBarTextChanged = viewModel::onSearchQueryChanged,
                        onDoneButtonClicked = viewModel::onAddSourcesDone
                    )
                    // The review page reuses onAddSourcesDone as its back action, and its Add
                    // button returns to the search page through navigateTo.
                    CustomFeedPage.ReviewSources -> ReviewSourcesScreen(
                        sourceData = selectedSources,
                        onSourceSelected = ::onSourceSelected,
                        onAddButtonClicked = { viewModel.navigateTo(CustomFeedPage.AddSources) },
                        onBackButtonClicked = viewModel::onAddSourcesDone
                    )
                    // Ranking, like the title further down, is read straight from a view model
                    // property rather than from one of the collected flows above.
                    CustomFeedPage.ReviewFilters -> ReviewFiltersScreen(
                        filters = filters,
                        selectedRanking = viewModel.ranking,
                        onRankingSelected = viewModel::onRankingSelected,
                        onFilterSelected = viewModel::onFilterSourceSelected,
                        onAddFilterClicked = viewModel::selectFilter,
                        onDoneButtonClicked = viewModel::onBackToLanding
                    )
                    // The selected flag chooses between addFilter and removeFilter for the filter
                    // type that the page reports. Done returns to ReviewFilters, not to the
                    // landing page, so filters are always reviewed before going back.
                    CustomFeedPage.AddFilters -> AddFiltersScreen(
                        addFiltersState = addFiltersState,
                        filterSuggestionSources = filterSuggestionSources,
                        filterSearchSources = searchResultSources,
                        searchBarText = searchBarText,
                        onSourceSelected = { filterType, source, selected ->
                            if (selected) viewModel.addFilter(filterType, source) else viewModel.removeFilter(filterType, source)
                        },
                        onSearchBarCleared = viewModel::clearSearch,
                        onSearchBarTextChanged = viewModel::onSearchQueryChanged,
                        onDoneButtonClicked = { viewModel.navigateTo(CustomFeedPage.ReviewFilters) }
                    )
                    else -> {
                        // Every page value not matched above falls through to the landing page. A
                        // CustomFeedPage value without its own branch therefore shows the landing
                        // page.
                        LandingPage(
                            landingPageState = landingPageState,
                            isLoading = landingPageState.showLoading,
                            customFeedTitle = viewModel.title,
                            customFeedAuthorName = viewModel.currentUserDisplayName,
                            customFeedAuthorImageUrl = viewModel.currentUserImageUrl,
                            customFeedRanking = viewModel.ranking,
                            selectedSources = selectedSources,
                            filters = filters,
                            onChangeScreen = viewModel::navigateTo,
                            onSourceClick = { viewModel.openSource(activity, it) },
                            onTitleChanged = viewModel::onTitleChanged,
                            onTitleSet = viewModel::refreshTitleState,
                            onExpandableSectionSelection = viewModel::selectSection,
                            onBackButtonClicked = { showExitDialog = true },
                            onDoneButtonClicked = viewModel::saveFeed
                        )
                        // The dialog is composed inside the landing branch, so it can only appear
                        // over the landing page.
                        if (showExitDialog) {
                            // STAY only hides the dialog. EXIT finishes the activity at once, with
                            // no call to saveFeed.
                            ExitConfirmationDialog(
                                isEditing = viewModel.isEditingFeed(),
                                onContinueEditing = { showExitDialog = false },
                                onExitFeed = { activity.finish() }
                            )
                        }
                    }
                }
            }
        }
    }

    /** A source picked ([selected]) or dropped on the add and review pages. */
    private fun onSourceSelected(source: FeedSource, selected: Boolean) {
        if (selected) {
            viewModel.addSource(source)
        } else {
            viewModel.removeSource(source)
        }
    }

    /**
     * Adds a section listing the sources of the given type, titled with their count.
     */
    private fun LazyListScope.sourcesOfType(
        sources: List<FeedSource>,
        type: FeedSourceType,
        isExpanded: Boolean,
        onSourceClick: (FeedSource) -> Unit
    ) {
        // Example: with two Topic sources and one Magazine source, a call for Topic filters two
        // entries and names the section "Topics (2)". Domain, Source and Unknown get an empty
        // title; the landing page calls this only for Topic, RssFeed, Magazine and Profile.
        val filtered = sources.filter { it.sourceType == type }
        val sectionName = when (type) {
            FeedSourceType.Topic -> "Topics (${filtered.size})"
            FeedSourceType.Magazine -> "Magazines (${filtered.size})"
            FeedSourceType.Profile -> "Profiles (${filtered.size})"
            FeedSourceType.Domain,
            FeedSourceType.Source,
            FeedSourceType.Unknown -> ""
            FeedSourceType.RssFeed -> "Rss Feeds (${filtered.size})"
        }
        // An empty group adds nothing to the list, not even a header. Magazines go to
        // magazineSection and the other types go to sourceSection; both receive the filtered
        // count. Their two-argument click callback is narrowed to onSourceClick by dropping the
        // second value.
        if (filtered.isNotEmpty()) {
            if (type == FeedSourceType.Magazine) {
                magazineSection(
                    sectionName, filtered, false, isExpanded, 0, filtered.size, null,
                    onSourceClick = { source, _ -> onSourceClick(source) }
                )
            } else {
                sourceSection(
                    sectionName, filtered, false, isExpanded, 0, filtered.size, null,
                    onSourceClick = { source, _ -> onSourceClick(source) }
                )
            }
        }
    }

    /**
     * Page for choosing the ranking and for viewing or toggling the inclusive and exclusive
     * filters. Each group has an add action that opens the filter search for its type. The back
     * arrow, the Save button and system back all call onDoneButtonClicked, which Content wires to
     * onBackToLanding. Selections reach the view model through the callbacks as they happen, so
     * this page holds no pending edits of its own.
     */
    @Composable
    internal fun ReviewFiltersScreen(
        filters: List<FilterSource>,
        selectedRanking: Ranking,
        onRankingSelected: (Ranking) -> Unit,
        onFilterSelected: (FilterSource, Boolean) -> Unit,
        onAddFilterClicked: (FilterType) -> Unit,
        onDoneButtonClicked: () -> Unit
    ) {
        // remember without keys copies filters once, when this page enters composition. The copy
        // is a plain list, so a filter toggled off stays listed while the page is shown. The copy
        // is taken again on each new entry, because AnimatedContent drops the old page's
        // composition after the transition.
        val temporarySelectedFilters = remember { ArrayList<FilterSource>().apply { addAll(filters) } }
        // Both groups start collapsed on every entry to this page.
        var inclusiveFiltersExpanded by remember { mutableStateOf(false) }
        var exclusiveFiltersExpanded by remember { mutableStateOf(false) }
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxWidth()) {
                CustomFeedHeader(
                    titleText = "Edit Filters and Sorting",
                    doneButtonText = "Save",
                    isDoneEnabled = true,
                    showCloseIcon = false,
                    onBackButtonClicked = onDoneButtonClicked,
                    onNextButtonClicked = onDoneButtonClicked
                )
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    item(key = "review_sorting_option") {
                        // The ranking dropdown is always the first row, under a constant key.
                        RankingDropdown(selectedRanking, onRankingSelected)
                    }
                    // Filters whose type is not in supportedSourceTypes are left out of both
                    // groups, though they remain in the list.
                    val inclusiveFilters = temporarySelectedFilters.filter {
                        it.filterType == FilterType.Inclusive && supportedSourceTypes.contains(it.sourceType)
                    }
                    // The add action passes this group's filter type to onAddFilterClicked, which
                    // Content wires to viewModel.selectFilter.
                    filterSection(
                        "Show me content with:", inclusiveFilters, true, inclusiveFiltersExpanded,
                        onExpandToggle = { inclusiveFiltersExpanded = !inclusiveFiltersExpanded },
                        onFilterClick = onFilterSelected,
                        onAddClick = { onAddFilterClicked(FilterType.Inclusive) }
                    )
                    val exclusiveFilters = temporarySelectedFilters.filter {
                        it.filterType == FilterType.Exclusive && supportedSourceTypes.contains(it.sourceType)
                    }
                    filterSection(
                        "Don't show me content with:", exclusiveFilters, true, exclusiveFiltersExpanded,
                        onExpandToggle = { exclusiveFiltersExpanded = !exclusiveFiltersExpanded },
                        onFilterClick = onFilterSelected,
                        onAddClick = { onAddFilterClicked(FilterType.Exclusive) }
                    )
                }
            }
        }
        // System back does the same as both header buttons.
        BackHandler { onDoneButtonClicked() }
    }

    /**
     * Lists the currently selected sources grouped by type so they can be deselected. The header's
     * pill button reads "Add" and leads back to the search page. Back, from the header or the
     * system, calls onBackButtonClicked.
     */
    @Composable
    internal fun ReviewSourcesScreen(
        sourceData: List<FeedSource>,
        onSourceSelected: (FeedSource, Boolean) -> Unit,
        onAddButtonClicked: () -> Unit,
        onBackButtonClicked: () -> Unit
    ) {
        // This is the same one-time snapshot as on the filters page. Deselecting a source calls
        // onSourceSelected with false, but its row stays until the page is left and entered again.
        val temporarySelectedSources = remember { ArrayList<FeedSource>().apply { addAll(sourceData) } }
        Column(modifier = Modifier.fillMaxSize()) {
            // Positional arguments follow CustomFeedHeader's order: title, isLoading false, button
            // text "Add", button enabled, and an arrow instead of a close icon.
            CustomFeedHeader(
                "Review Sources", false, "Add", true, false,
                onBackButtonClicked, onAddButtonClicked
            )
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.surface_primary))
            ) {
                // Groups appear in the order topics, RSS feeds, magazines, profiles, and each
                // appears only when non-empty. Sources of type Domain, Source or Unknown have no
                // group on this page.
                val topics = temporarySelectedSources.filter { it.sourceType == FeedSourceType.Topic }
                if (topics.isNotEmpty()) {
                    sourceSection("Topics", topics, true, false, onExpandToggle = null, onSourceClick = onSourceSelected)
                }
                val rssFeeds = temporarySelectedSources.filter { it.sourceType == FeedSourceType.RssFeed }
                if (rssFeeds.isNotEmpty()) {
                    sourceSection("RSS Feeds", rssFeeds, true, false, onExpandToggle = null, onSourceClick = onSourceSelected)
                }
                val magazines = temporarySelectedSources.filter { it.sourceType == FeedSourceType.Magazine }
                if (magazines.isNotEmpty()) {
                    magazineSection("Magazines", magazines, true, false, onExpandToggle = null, onSourceClick = onSourceSelected)
                }
                val profiles = temporarySelectedSources.filter { it.sourceType == FeedSourceType.Profile }
                if (profiles.isNotEmpty()) {
                    sourceSection("Profiles", profiles, true, false, onExpandToggle = null, onSourceClick = onSourceSelected)
                }
            }
        }
        BackHandler { onBackButtonClicked() }
    }

    /**
     * The placeholder shapes match the three sections AddFiltersScreen draws: topics, websites
     * (Domain) and profiles.
     */
    @Composable
    private fun FilterSourcesLoading() {
        SourcesLoadingPlaceholder(
            sourceTypes = listOf(FeedSourceType.Topic, FeedSourceType.Domain, FeedSourceType.Profile)
        )
    }

    @Composable
    private fun ErrorMessage(message: String) {
        // Uses a fixed 48dp height with centered header-style text; both callers prefix the
        // message with "ERROR: ".
        Text(
            text = message,
            modifier = Modifier
                .height(48.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = colorResource(R.color.text_primary),
            textAlign = TextAlign.Center,
            style = AppTypography.Header.primary
        )
    }

    @Composable
    private fun SourcesLoading() {
        // The placeholder types differ from the filter version: magazines replace websites,
        // matching the add-sources list.
        SourcesLoadingPlaceholder(
            sourceTypes = listOf(FeedSourceType.Topic, FeedSourceType.Magazine, FeedSourceType.Profile)
        )
    }

    /**
     * Asks whether to leave the feed editor. STAY is the confirm button and keeps editing; EXIT is
     * the dismiss button and calls onExitFeed. A dismiss request, such as a back press, also keeps
     * editing, and taps outside the dialog are ignored. isEditing is passed on to
     * ExitConfirmationText, so the wording can differ for a new feed and an edited one.
     */
    @Composable
    internal fun ExitConfirmationDialog(
        isEditing: Boolean,
        onContinueEditing: () -> Unit,
        onExitFeed: () -> Unit
    ) {
        ConfirmationDialog(
            onDismissRequest = onContinueEditing,
            confirmButtonText = "STAY",
            onConfirmClicked = onContinueEditing,
            dismissButtonText = "EXIT",
            onDismissClicked = onExitFeed,
            title = {},
            text = { ExitConfirmationText(isEditing) },
            dismissOnClickOutside = false
        )
    }

    /**
     * Search page for adding sources: a search bar above a list that switches on
     * remoteSourcesState. Before any search it lists userFollowingSources, and after a search it
     * lists searchResultSources. Tapping a row reports the source and its new selected flag. Done,
     * the close icon and system back all call onDoneButtonClicked.
     */
    @Composable
    internal fun AddSourcesScreen(
        searchBarText: String,
        remoteSourcesState: FeedState,
        userFollowingSources: List<FeedSource>,
        searchResultSources: List<FeedSource>,
        onSourceSelected: (FeedSource, Boolean) -> Unit,
        onAddRssFeedSearch: (String) -> Unit,
        onSearchBarCleared: () -> Unit,
        onSearchBarTextChanged: (String) -> Unit,
        onDoneButtonClicked: () -> Unit
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            CustomFeedHeader(
                titleText = "Customize your Feed",
                doneButtonText = "Done",
                isDoneEnabled = true,
                showCloseIcon = true,
                onBackButtonClicked = onDoneButtonClicked,
                onNextButtonClicked = onDoneButtonClicked
            )
            SearchBar(
                searchText = searchBarText,
                onSearchTextChanged = onSearchBarTextChanged,
                onClearClicked = onSearchBarCleared
            )
            // Crossfade fades between loading, error and list views, and it keeps each distinct
            // state value's content separate. Remembered values inside therefore belong to one
            // state value.
            Crossfade(targetState = remoteSourcesState, label = "customfeedCrossFadeAnimation") { uiState ->
                when (uiState) {
                    FeedState.LoadingState -> SourcesLoading()
                    is FeedState.ErrorState -> ErrorMessage("ERROR: " + uiState.message)
                    is FeedState.BaseState -> {
                        // InitialState shows sources the user follows, DoneState shows search
                        // results, and any other BaseState shows an empty list.
                        val sourceData = when (uiState) {
                            is FeedState.InitialState -> userFollowingSources
                            is FeedState.DoneState -> searchResultSources
                            else -> emptyList()
                        }
                        // These are remembered inside the crossfade content, so every section
                        // starts collapsed again when remoteSourcesState becomes a different
                        // value, such as new search results.
                        var topicsExpanded by remember { mutableStateOf(false) }
                        var rssFeedExpanded by remember { mutableStateOf(false) }
                        var magazinesExpanded by remember { mutableStateOf(false) }
                        var profilesExpanded by remember { mutableStateOf(false) }
                        LazyColumn(modifier = Modifier.fillMaxWidth()) {
                            // Search results always show every section, even when a section is empty
                            val isSearchResult = uiState is FeedState.DoneState
                            // Outside search results an empty group is skipped entirely. For
                            // example, a user following no magazines sees no Magazines header
                            // before searching.
                            val topics = sourceData.filter { it.sourceType == FeedSourceType.Topic }
                            if (isSearchResult || topics.isNotEmpty()) {
                                sourceSection(
                                    "Topics", topics, true, topicsExpanded,
                                    onExpandToggle = { topicsExpanded = !topicsExpanded },
                                    emptyText = "No topics in search results",
                                    onSourceClick = onSourceSelected
                                )
                            }
                            val rssFeeds = sourceData.filter { it.sourceType == FeedSourceType.RssFeed }
                            if (isSearchResult || rssFeeds.isNotEmpty()) {
                                // The RSS section passes null as emptyText where the other
                                // sections pass a message, and in search results the add-RSS
                                // footer follows it in the same list.
                                sourceSection(
                                    "RSS Feeds", rssFeeds, true, rssFeedExpanded, 5,
                                    onExpandToggle = { rssFeedExpanded = !rssFeedExpanded },
                                    emptyText = null,
                                    onSourceClick = onSourceSelected
                                )
                                if (isSearchResult) {
                                    // The footer is labeled with the current search text, and
                                    // tapping it adds that text as an RSS feed search. It only
                                    // appears for search results. Its constant key is unique
                                    // because the item is added at most once per list.
                                    // Its content (PaddedItemContent) also shows the add's
                                    // progress and the server's refusal from uiState.
                                    item(key = "add_rss_feed_footer") {
                                        PaddedItemContent(uiState, searchBarText, onAddRssFeedSearch).renderItem(this)
                                    }
                                }
                            }
                            // Magazines go through magazineSection, while the other groups on this
                            // page use sourceSection.
                            val magazines = sourceData.filter { it.sourceType == FeedSourceType.Magazine }
                            if (isSearchResult || magazines.isNotEmpty()) {
                                magazineSection(
                                    "Magazines", magazines, true, magazinesExpanded,
                                    onExpandToggle = { magazinesExpanded = !magazinesExpanded },
                                    emptyText = "No magazines in search results",
                                    onSourceClick = onSourceSelected
                                )
                            }
                            val profiles = sourceData.filter { it.sourceType == FeedSourceType.Profile }
                            if (isSearchResult || profiles.isNotEmpty()) {
                                sourceSection(
                                    "Profiles", profiles, true, profilesExpanded,
                                    onExpandToggle = { profilesExpanded = !profilesExpanded },
                                    emptyText = "No profiles in search results",
                                    onSourceClick = onSourceSelected
                                )
                            }
                        }
                    }
                }
            }
        }
        // System back acts like Done and the close icon.
        BackHandler { onDoneButtonClicked() }
    }

    /**
     * Summary of the selected sources shown while the sources section is collapsed.
     */
    @Composable
    private fun SourcesSummary(modifier: Modifier, isEnabled: Boolean, sources: List<FeedSource>) {
        // A summary appears only when sources exist and the section is enabled; otherwise the
        // prompt is shown. Only topics, magazines and profiles are described. With RSS feeds
        // alone, summary stays empty and the text is just "Click here for more details."
        val text = if (sources.isNotEmpty() && isEnabled) {
            val topics = sources.filter { it.sourceType == FeedSourceType.Topic }
            val magazines = sources.filter { it.sourceType == FeedSourceType.Magazine }
            val profiles = sources.filter { it.sourceType == FeedSourceType.Profile }
            var summary = ""
            if (topics.isNotEmpty()) {
                val topicCount = topics.size
                // Up to three topic titles are named. Example with A, B, C: index 0 gives "#A, ",
                // index 1 gives "#B, ", and index 2 adds "and #C" with no comma, since 2 is not
                // below 2. With no magazines or profiles, ". " follows, giving "#A, #B, and #C. ".
                topics.take(3).forEachIndexed { index, topic ->
                    if (index == 2 && 3 == topicCount) {
                        summary += "and "
                    }
                    summary += "#" + topic.title
                    if (index < topicCount - 1) {
                        summary += ", "
                    }
                }
                // Example with five topics A to E: the loop writes "#A, #B, #C, ", because at
                // index 2 the count 5 is not 3 and 2 is below 4. This line then adds "and 2 other
                // topics", followed by ". " when nothing else is selected.
                if (topics.size > 3) {
                    summary += "and " + (topicCount - 3) + " other topics"
                }
                // The topics part ends with a period only when nothing else follows; otherwise a
                // comma joins it to the magazine or profile part.
                summary += if (profiles.isEmpty() && magazines.isEmpty()) ". " else ", "
            }
            if (magazines.isNotEmpty()) {
                summary += (if (magazines.size == 1) "1 magazine " else "${magazines.size} magazines ") +
                    (if (profiles.isNotEmpty()) ", " else ". ")
            }
            // Example with topic X and two profiles: the topics part gives "#X, ", and this block
            // adds "as well as 2 user profiles. ". The whole text is "#X, as well as 2 user
            // profiles. Click here for more details."
            if (profiles.isNotEmpty()) {
                if (magazines.isNotEmpty() || topics.isNotEmpty()) {
                    summary += "as well as "
                }
                summary += if (profiles.size == 1) "1 user profile. " else "${profiles.size} user profiles. "
            }
            summary + "Click here for more details."
        } else {
            "Select topics, profiles, or other sources that will provide content for your custom feed"
        }
        Text(
            text = text,
            modifier = modifier,
            color = colorResource(if (isEnabled) R.color.text_primary else R.color.text_dim),
            style = AppTypography.Body.secondary
        )
    }

    /**
     * Header row used by every page: an optional back or close icon, a centered title and a pill
     * button on the right. isLoading is the second parameter and has a default. Positional callers
     * must pass it before the button text, while named callers may leave it out. A null back
     * callback removes the icon.
     */
    @Composable
    private fun CustomFeedHeader(
        titleText: String,
        isLoading: Boolean = false,
        doneButtonText: String,
        isDoneEnabled: Boolean,
        showCloseIcon: Boolean,
        onBackButtonClicked: (() -> Unit)?,
        onNextButtonClicked: () -> Unit
    ) {
        Row(
            modifier = Modifier
                .height(64.dp)
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (onBackButtonClicked != null) {
                ActionIconButton(
                    if (showCloseIcon) Icons.Filled.Close else Icons.Filled.ArrowBack,
                    onBackButtonClicked,
                    tint = colorResource(R.color.text_primary)
                )
            }
            // weight(1f, true) makes the title fill the space between the icon and the button. The
            // centered text is centered in that space, not across the whole row.
            Text(
                text = titleText,
                modifier = Modifier.weight(1f, true),
                color = colorResource(R.color.text_primary),
                textAlign = TextAlign.Center,
                style = AppTypography.Header.primary
            )
            PillButton(
                doneButtonText,
                onClick = onNextButtonClicked,
                modifier = Modifier.padding(end = 16.dp),
                isLoading = isLoading,
                enabled = isDoneEnabled
            )
        }
    }

    /**
     * Summary of the filters shown while the filters section is collapsed.
     */
    @Composable
    private fun FiltersSummary(modifier: Modifier, isEnabled: Boolean, filters: List<FilterSource>) {
        // The count covers every filter in the list, including types that the inclusive and
        // exclusive groups leave out. Example: three filters give "3 filters set on your custom
        // feed. Click here for more details."
        val text = if (filters.isNotEmpty() && isEnabled) {
            "${filters.size} filters set on your custom feed. Click here for more details."
        } else {
            "Your custom feed will consist of all the content from the sources you\u2019ve selected.\n\nBy adding filters, you can refine and tailor the content to exactly what you want to see."
        }
        Text(
            text = text,
            modifier = modifier,
            color = colorResource(if (isEnabled) R.color.text_primary else R.color.text_dim),
            style = AppTypography.Body.secondary
        )
    }

    /**
     * Dropdown showing the title of the selected ranking; opening it lists every ranking with its
     * title and description. Picking an entry reports it through onRankingSelected. The shown
     * selection changes only when the caller passes the new ranking back in.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    private fun RankingDropdown(selectedRanking: Ranking, onRankingSelected: (Ranking) -> Unit) {
        val expandedStateRankingSelection = remember { mutableStateOf(false) }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 4.dp)
        ) {
            ExposedDropdownMenuBox(
                expanded = expandedStateRankingSelection.value,
                onExpandedChange = {
                    expandedStateRankingSelection.value = !expandedStateRankingSelection.value
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    text = rankingTitle(selectedRanking),
                    modifier = Modifier.fillMaxWidth(),
                    color = colorResource(R.color.text_primary),
                    style = AppTypography.Section.primary
                )
                ExposedDropdownMenu(
                    expanded = expandedStateRankingSelection.value,
                    onDismissRequest = { expandedStateRankingSelection.value = false }
                ) {
                    // Options follow the declaration order of Ranking. Choosing one reports it and
                    // closes the menu, and the current choice is not marked in the list.
                    Ranking.values().forEach { ranking ->
                        DropdownMenuItem(onClick = {
                            onRankingSelected(ranking)
                            expandedStateRankingSelection.value = false
                        }) {
                            Column {
                                Text(
                                    text = rankingTitle(ranking),
                                    color = colorResource(R.color.text_primary),
                                    style = AppTypography.Section.primary
                                )
                                Text(
                                    text = rankingDescription(ranking),
                                    color = colorResource(R.color.text_dim),
                                    style = AppTypography.Body.secondary
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Main editor page with three parts: the title with its SET/EDIT button, the sources and the
     * filters. landingPageState.expandableSectionState decides which part is open, and it changes
     * only through onExpandableSectionSelection. Sources unlock once the title is complete or
     * sources exist, and filters unlock once sources exist. Finish is enabled by
     * landingPageState.isReady and calls onDoneButtonClicked; back, from the header or the system,
     * calls onBackButtonClicked.
     */
    @Composable
    internal fun LandingPage(
        landingPageState: LandingPageUiState,
        isLoading: Boolean,
        customFeedTitle: String,
        customFeedAuthorName: String,
        customFeedAuthorImageUrl: String?,
        customFeedRanking: Ranking,
        selectedSources: List<FeedSource>,
        filters: List<FilterSource>,
        onChangeScreen: (CustomFeedPage) -> Unit,
        onSourceClick: (FeedSource) -> Unit,
        onTitleChanged: (String) -> Unit,
        onTitleSet: () -> Unit,
        onExpandableSectionSelection: (TuningSection) -> Unit,
        onBackButtonClicked: () -> Unit,
        onDoneButtonClicked: () -> Unit
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The title slot is empty. Finish is enabled only when landingPageState.isReady is
            // true, and the back action shows a close icon.
            CustomFeedHeader(
                "", isLoading, "Finish", landingPageState.isReady, true,
                onBackButtonClicked, onDoneButtonClicked
            )
            // Focus is cleared from the title field whenever the title is committed or another
            // section is opened, so the keyboard does not stay on the title.
            val landingPageScreenFocusManager = LocalFocusManager.current
            val titleEditFocusRequester = remember { FocusRequester() }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The field shows the title upper-cased with Locale.ROOT, so edits are built on
                // the upper-cased text. Example: with title "ab" shown as "AB", typing c hands
                // "ABc" to onTitleChanged.
                TitleTextField(
                    modifier = Modifier
                        .weight(1f, true)
                        .height(60.dp),
                    value = customFeedTitle.uppercase(Locale.ROOT),
                    onValueChange = onTitleChanged,
                    textStyle = AppTypography.Section.primary,
                    colors = TitleTextFieldColors.colors(),
                    placeholder = "Title",
                    focusRequester = titleEditFocusRequester,
                    onFocusChanged = { focusState ->
                        if (focusState.hasFocus) {
                            // The section is selected only if it isn't open already, so repeated
                            // focus events do not reselect it.
                            if (landingPageState.expandableSectionState != TuningSection.EditTitle) {
                                onExpandableSectionSelection(TuningSection.EditTitle)
                            }
                        }
                        if (customFeedTitle.isNotEmpty() && !focusState.hasFocus) {
                            // Losing focus commits only a non-empty title. With an empty title,
                            // focus loss leaves the open section unchanged.
                            onTitleSet()
                            landingPageScreenFocusManager.clearFocus()
                            onExpandableSectionSelection(TuningSection.Default)
                        }
                    },
                    keyboardActions = KeyboardActions(
                        onDone = {
                            onTitleSet()
                            landingPageScreenFocusManager.clearFocus()
                            onExpandableSectionSelection(TuningSection.Default)
                        },
                        onNext = {
                            onTitleSet()
                            landingPageScreenFocusManager.clearFocus()
                            onExpandableSectionSelection(TuningSection.Default)
                        }
                    )
                )
                // SET is shown while the title section is open or the title is not yet complete. A
                // new feed with no title therefore starts with SET.
                val isTitleEditing = landingPageState.expandableSectionState == TuningSection.EditTitle ||
                    !landingPageState.titleComplete
                val titleButtonColors = if (landingPageState.titleComplete) {
                    PillButtonColors.secondary()
                } else {
                    PillButtonColors.primary()
                }
                PillButton(
                    if (isTitleEditing) "SET" else "EDIT",
                    {
                        // SET commits and closes the section. EDIT opens the EditTitle section and
                        // focuses the field; onFocusChanged then sees EditTitle already open and
                        // does not select it again.
                        if (isTitleEditing) {
                            onTitleSet()
                            landingPageScreenFocusManager.clearFocus()
                            onExpandableSectionSelection(TuningSection.Default)
                        } else {
                            onExpandableSectionSelection(TuningSection.EditTitle)
                            titleEditFocusRequester.requestFocus()
                        }
                    },
                    Modifier
                        .align(Alignment.CenterVertically)
                        .padding(horizontal = 4.dp),
                    true,
                    titleButtonColors
                )
            }
            // Once the title is complete, the author's avatar and name replace the naming prompt.
            if (landingPageState.titleComplete) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Spacer(modifier = Modifier.width(16.dp))
                    Avatar(
                        22.dp,
                        customFeedAuthorName,
                        customFeedAuthorImageUrl,
                        onClick = null,
                        borderColor = colorResource(R.color.border_stroke)
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = customFeedAuthorName,
                            color = colorResource(R.color.text_primary),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTypography.Header.secondary
                        )
                    }
                }
            } else {
                // Tapping the prompt focuses the field, and onFocusChanged then opens the
                // EditTitle section.
                Text(
                    text = "Name your custom feed",
                    modifier = Modifier
                        .padding(start = 24.dp, end = 8.dp)
                        .clickable { titleEditFocusRequester.requestFocus() },
                    color = colorResource(R.color.text_primary),
                    style = AppTypography.Body.primary
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Either condition is enough. For example, with sources present and the title not yet
            // complete, the Sources part is still usable.
            val isSourcesEnabled = landingPageState.titleComplete || landingPageState.hasSources
            Row(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = "Sources",
                    modifier = Modifier
                        .weight(1f, true)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clickable(enabled = isSourcesEnabled) {
                            landingPageScreenFocusManager.clearFocus()
                            onExpandableSectionSelection(TuningSection.Sources)
                        },
                    color = colorResource(if (isSourcesEnabled) R.color.text_primary else R.color.text_dim),
                    style = AppTypography.Section.primary
                )
                if (isSourcesEnabled) {
                    val sourcesButtonColors = if (!landingPageState.hasSources) {
                        PillButtonColors.primary()
                    } else {
                        PillButtonColors.secondary()
                    }
                    // With no sources the button reads SELECT and opens the search page; otherwise
                    // it reads EDIT and opens the review page.
                    PillButton(
                        if (landingPageState.hasSources) "EDIT" else "SELECT",
                        {
                            if (landingPageState.hasSources) {
                                onChangeScreen(CustomFeedPage.ReviewSources)
                            } else {
                                onChangeScreen(CustomFeedPage.AddSources)
                            }
                        },
                        Modifier
                            .align(Alignment.CenterVertically)
                            .padding(horizontal = 4.dp),
                        true,
                        sourcesButtonColors
                    )
                }
            }
            // The expanded list needs all three conditions. Otherwise the summary is shown, and
            // tapping it expands the section when it is enabled.
            if (landingPageState.expandableSectionState == TuningSection.Sources &&
                selectedSources.isNotEmpty() && isSourcesEnabled
            ) {
                // weight(1f, false) lets the list take at most the leftover height without
                // stretching into it, so the filters part below stays on screen.
                LazyColumn(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1f, false)
                        .background(colorResource(R.color.surface_primary))
                ) {
                    // Groups are listed as topics, RSS feeds, magazines, profiles, each passed as
                    // expanded, and taps open the source through onSourceClick.
                    sourcesOfType(selectedSources, FeedSourceType.Topic, true, onSourceClick)
                    sourcesOfType(selectedSources, FeedSourceType.RssFeed, true, onSourceClick)
                    sourcesOfType(selectedSources, FeedSourceType.Magazine, true, onSourceClick)
                    sourcesOfType(selectedSources, FeedSourceType.Profile, true, onSourceClick)
                }
            } else {
                SourcesSummary(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                        .clickable(enabled = isSourcesEnabled) {
                            landingPageScreenFocusManager.clearFocus()
                            onExpandableSectionSelection(TuningSection.Sources)
                        },
                    isEnabled = isSourcesEnabled,
                    sources = selectedSources
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Filters need at least one source; a complete title alone does not unlock them.
            val isFiltersEnabled = landingPageState.hasSources
            Row {
                Text(
                    text = "Filters (optional)",
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .weight(1f, true)
                        .clickable(enabled = isFiltersEnabled) {
                            landingPageScreenFocusManager.clearFocus()
                            onExpandableSectionSelection(TuningSection.Filters)
                        },
                    color = colorResource(if (isFiltersEnabled) R.color.text_primary else R.color.text_dim),
                    style = AppTypography.Section.primary
                )
                if (isFiltersEnabled) {
                    val filtersButtonColors = if (filters.isEmpty()) {
                        PillButtonColors.primary()
                    } else {
                        PillButtonColors.secondary()
                    }
                    // ADD and EDIT both open ReviewFilters; new filters are added from there.
                    PillButton(
                        if (filters.isEmpty()) "ADD" else "EDIT",
                        { onChangeScreen(CustomFeedPage.ReviewFilters) },
                        Modifier
                            .align(Alignment.CenterVertically)
                            .padding(horizontal = 4.dp),
                        colors = filtersButtonColors
                    )
                }
            }
            if (landingPageState.expandableSectionState == TuningSection.Filters && isFiltersEnabled) {
                LazyColumn(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .weight(1f, false)
                        .fillMaxWidth()
                        .background(colorResource(R.color.surface_primary))
                ) {
                    // The ranking is shown read-only here and can be changed only on the
                    // ReviewFilters page.
                    item(key = "rankingSelectionItem") {
                        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                            Text(
                                text = rankingTitle(customFeedRanking),
                                color = colorResource(R.color.text_primary),
                                style = AppTypography.Section.primary
                            )
                            Text(
                                text = rankingDescription(customFeedRanking),
                                color = colorResource(R.color.text_dim),
                                style = AppTypography.Body.secondary
                            )
                        }
                    }
                    // Each FilterSource goes to onSourceClick, which takes a FeedSource, so
                    // tapping a filter opens its source through viewModel.openSource. Unlike
                    // ReviewFiltersScreen, empty groups are left out here.
                    val inclusiveFilters = filters.filter {
                        it.filterType == FilterType.Inclusive && supportedSourceTypes.contains(it.sourceType)
                    }
                    if (inclusiveFilters.isNotEmpty()) {
                        filterSection(
                            "Show me content with:", inclusiveFilters, false, true, 0, null,
                            { filter, _ -> onSourceClick(filter) }
                        )
                    }
                    val exclusiveFilters = filters.filter {
                        it.filterType == FilterType.Exclusive && supportedSourceTypes.contains(it.sourceType)
                    }
                    if (exclusiveFilters.isNotEmpty()) {
                        filterSection(
                            "Don't show me content with:", exclusiveFilters, false, true, 0, null,
                            { filter, _ -> onSourceClick(filter) }
                        )
                    }
                }
            } else {
                FiltersSummary(
                    modifier = Modifier
                        .padding(start = 24.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                        .clickable(enabled = isFiltersEnabled) {
                            landingPageScreenFocusManager.clearFocus()
                            onExpandableSectionSelection(TuningSection.Filters)
                        },
                    isEnabled = isFiltersEnabled,
                    filters = filters
                )
            }
        }
        // System back opens the exit dialog through onBackButtonClicked instead of leaving at
        // once.
        BackHandler { onBackButtonClicked() }
    }

    /**
     * The when covers every Ranking entry with no else branch, so a new entry will not compile
     * until it is mapped here and in rankingTitle. activity.getString resolves the text in the
     * activity's current configuration, which lets this run outside composition.
     */
    internal fun rankingDescription(ranking: Ranking): String {
        val descriptionId = when (ranking) {
            Ranking.personalized -> flipboard.core.R.string.custom_feeds_sort_option_personalized_description
            Ranking.age -> flipboard.core.R.string.custom_feeds_sort_option_most_recent_description
        }
        return activity.getString(descriptionId)
    }

    internal fun rankingTitle(ranking: Ranking): String {
        // Same mapping as rankingDescription, for the short title shown in the dropdown and on the
        // landing page.
        val titleId = when (ranking) {
            Ranking.personalized -> flipboard.core.R.string.custom_feeds_sort_option_personalized_title
            Ranking.age -> flipboard.core.R.string.custom_feeds_sort_option_most_recent_title
        }
        return activity.getString(titleId)
    }

    /**
     * Search page for adding filters of one type: Inclusive or Exclusive, taken from
     * addFiltersState.filter. Before a search it lists suggestions, and after a search it lists
     * results. Every tap reports the filter type, the source and the new selected flag. Done, back
     * and system back all call onDoneButtonClicked.
     */
    @Composable
    fun AddFiltersScreen(
        addFiltersState: FeedFilterAction,
        filterSuggestionSources: List<FeedSource>,
        filterSearchSources: List<FeedSource>,
        searchBarText: String,
        onSourceSelected: (FilterType, FeedSource, Boolean) -> Unit,
        onSearchBarCleared: () -> Unit,
        onSearchBarTextChanged: (String) -> Unit,
        onDoneButtonClicked: () -> Unit
    ) {
        // The header title comes from the filter type, so the page repeats the group label used on
        // the review page.
        val title = when (addFiltersState.filter) {
            FilterType.Inclusive -> "Show me content with:"
            FilterType.Exclusive -> "Don't show me content with:"
        }
        Column(modifier = Modifier.fillMaxSize()) {
            CustomFeedHeader(
                titleText = title,
                doneButtonText = "Done",
                isDoneEnabled = true,
                showCloseIcon = false,
                onBackButtonClicked = onDoneButtonClicked,
                onNextButtonClicked = onDoneButtonClicked
            )
            SearchBar(
                searchText = searchBarText,
                onSearchTextChanged = onSearchBarTextChanged,
                onClearClicked = onSearchBarCleared
            )
            // ShowFilterAction shows loading placeholders and MessageFilterAction shows the error
            // text. Any SingleFilterAction shows the lists.
            Crossfade(targetState = addFiltersState, label = "selectFilterTopicScreenAnimation") { uiState ->
                when (uiState) {
                    is FeedFilterAction.ShowFilterAction -> FilterSourcesLoading()
                    is FeedFilterAction.MessageFilterAction -> ErrorMessage("ERROR: " + uiState.message)
                    is FeedFilterAction.SingleFilterAction -> {
                        // HideFilterAction, a kind of SingleFilterAction, shows the suggestions;
                        // every other SingleFilterAction shows search results.
                        val sourceData = if (uiState is FeedFilterAction.HideFilterAction) {
                            filterSuggestionSources
                        } else {
                            filterSearchSources
                        }
                        // Remembered inside the crossfade content, so these start collapsed again
                        // whenever addFiltersState becomes a different value.
                        var topicsExpanded by remember { mutableStateOf(false) }
                        var websiteDomainsExpanded by remember { mutableStateOf(false) }
                        var profilesExpanded by remember { mutableStateOf(false) }
                        LazyColumn(modifier = Modifier.fillMaxWidth()) {
                            // Unlike AddSourcesScreen, all three sections are always added, so an
                            // empty one shows its emptyText even before any search.
                            val topics = sourceData.filter { it.sourceType == FeedSourceType.Topic }
                            // The click lambdas read the filter type from addFiltersState, the
                            // current parameter, not from the crossfade's uiState.
                            sourceSection(
                                "Topics", topics, true, topicsExpanded,
                                onExpandToggle = { topicsExpanded = !topicsExpanded },
                                emptyText = "No topics in search results",
                                onSourceClick = { feedSource, selected ->
                                    onSourceSelected(addFiltersState.filter, feedSource, selected)
                                }
                            )
                            val websites = sourceData.filter { it.sourceType == FeedSourceType.Domain }
                            sourceSection(
                                "Websites", websites, true, websiteDomainsExpanded,
                                onExpandToggle = { websiteDomainsExpanded = !websiteDomainsExpanded },
                                emptyText = "No websites in search results",
                                onSourceClick = { feedSource, selected ->
                                    onSourceSelected(addFiltersState.filter, feedSource, selected)
                                }
                            )
                            val profiles = sourceData.filter { it.sourceType == FeedSourceType.Profile }
                            sourceSection(
                                "Profiles", profiles, true, profilesExpanded,
                                onExpandToggle = { profilesExpanded = !profilesExpanded },
                                emptyText = "No profiles in search results",
                                onSourceClick = { feedSource, selected ->
                                    onSourceSelected(addFiltersState.filter, feedSource, selected)
                                }
                            )
                        }
                    }
                }
            }
        }
        BackHandler { onDoneButtonClicked() }
    }

    companion object {
        /**
         * navFrom is always written, and the section only when one is given. create reads both
         * back, so a missing section means a new feed.
         */
        private fun createIntent(context: Context, section: Section?, navFrom: String): Intent {
            val intent = ComposeBridgeActivity.createIntent(context, PresenterType.CustomFeeds)
            if (section != null) ScreenExtras.putSection(intent, section)
            ScreenExtras.putNavFrom(intent, navFrom)
            return intent
        }

        /**
         * Rebuilds the presenter from the launching intent. If no origin was stored, navFrom falls
         * back to "unknown".
         */
        fun create(activity: ComponentActivity, intent: Intent): CustomFeedScreen {
            return CustomFeedScreen(
                activity,
                ScreenExtras.getSection(intent),
                ScreenExtras.getNavFrom(intent) ?: "unknown"
            )
        }

        fun launch(context: Context, navFrom: String) {
            // Starts the editor for a new feed, since no section is put in the intent.
            context.startActivity(createIntent(context, null, navFrom))
        }

        fun launchWithSection(context: Context, section: Section, navFrom: String) {
            // Starts the editor on an existing feed; the presenter passes the section to
            // initializeFeedEditing when it is built.
            context.startActivity(createIntent(context, section, navFrom))
        }
    }
}
