/*
 * Runs a bottom-sheet editor where the user picks the topics that feed a section (for For You,
 * also followed magazines) and then saves only what changed. show() either opens the personalize
 * screen or builds a presenter, whose constructor wires the title, tabs, search and buttons and
 * starts the loads. The picker callback keeps initialTopics as the live selection, while
 * selectedTopics holds the loaded baseline. getSelectionDiff compares the two for the Done button,
 * the cancel prompt and saveChanges. Saving follows or unfollows sections, or updates or creates a
 * board, then waits for the user sync and closes the sheet, whose dismiss listener reports and
 * cleans up.
 */
package flipboard.gui.board

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import boards.BoardUsage
import boards.PersonalizeUsage
import boards.RecommendedItems
import com.flipboard.bottomsheet.BottomSheetLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.jakewharton.rxbinding4.widget.textChanges
import experiments.PersonalizationExperiment
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.FLDialog
import flipboard.gui.FLSearchEditText
import flipboard.gui.IconButton
import flipboard.gui.bindDimen
import flipboard.io.FollowedTopicsManager
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import model.BoardRanking
import flipboard.model.BoardsResponse
import flipboard.model.FeedItemStream
import flipboard.model.TopicInfo
import flipboard.service.BoardCreatedEvent
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.service.fetchSection
import flipboard.service.fetchSections
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import personalize.PersonalizeScreen
import lifecycle.LifecycleBinder
import rxutil.NoOpObserver as ObserverAdapter
import util.DeviceInfo
import utils.formatWith
import rxutil.observeOnIo
import rxutil.observeOnMain
import rxutil.subscribeOnIo
import usage.UsageEventFactory as SectionUsageEvents

import android.view.ViewGroup
import android.widget.AdapterView
import ads.reporting.TopicPickerGroup
import flipboard.io.IoEvent
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.AppSettings
import flipboard.util.Logger
import util.RxUtils
import ui.ViewUtils
import io.reactivex.rxjava3.core.ObservableSource

/**
 * Presents the board customization sheet for a [Section].
 */
class BoardCustomizePresenter(
    private val section: Section,
    private val flipboardActivity: FlipboardActivity,
    parentBottomSheet: BottomSheetLayout,
    private val navMethod: UsageEvent.MethodEventData?,
    private val navFrom: String,
    positiveButtonStringResId: Int,
    negativeButtonStringResId: Int,
    notifyDismissed: (Boolean) -> Unit
) {

    companion object {
        /**
         * Entry point for every caller; the default button labels read "save changes" and
         * "cancel", and onDismiss receives the presenter's resultHandled flag when the sheet
         * closes.
         */
        fun show(
            activity: FlipboardActivity,
            section: Section,
            navMethod: UsageEvent.MethodEventData,
            navFrom: String,
            positiveButtonStringResId: Int = R.string.save_changes_button_title,
            negativeButtonStringResId: Int = R.string.cancel_button,
            onDismiss: (Boolean) -> Unit = {}
        ) {
            // Both conditions must hold to leave this sheet entirely: then no presenter is built,
            // no sheet is dismissed and the customize-shown event below is not logged.
            if (section.isPersonalizable() && PersonalizationExperiment.isEnabled()) {
                PersonalizeScreen.open(activity, section, navFrom)
            } else {
                // Runs before the presenter is built, because the presenter's constructor adds its
                // own dismiss listener to this same layout.
                activity.bottomSheetLayout.dismissSheet()

                val presenter = BoardCustomizePresenter(
                    section,
                    activity,
                    activity.bottomSheetLayout,
                    navMethod,
                    navFrom,
                    positiveButtonStringResId,
                    negativeButtonStringResId,
                    onDismiss
                )
                // The buttons row is handed to HeaderViewTransformer, which moves it with the
                // sheet's top edge as the sheet is dragged.
                val buttonsContainer = presenter.buttonsContainer
                // The sheet peeks at two thirds of the layout's height: a layout 1800 px tall
                // peeks at 1200 px.
                activity.bottomSheetLayout.setPeekSheetTranslation(
                    activity.bottomSheetLayout.height.toFloat() * 2f / 3f
                )
                activity.bottomSheetLayout.showWithSheetView(
                    presenter.getCustomizeView(),
                    HeaderViewTransformer(buttonsContainer)
                )

                // Logged only on this branch, with the subsections of the section's feed as they
                // stand before any edit.
                PersonalizeUsage.logCustomizeShown(
                    section, navFrom,
                    section.feedSection.subsections
                )
            }
        }

        /**
         * With isMagazines only the picker's magazine list is replaced; otherwise topicsInitial
         * becomes the topic list and topics the magazine list. Suggestions are added only when
         * sections has at least one entry.
         */
        private fun updateFollowedItemsCoroutine(
                isMagazines: Boolean,
                presenter: BoardCustomizePresenter,
                topics: List<TopicInfo>,
                topicsInitial: List<TopicInfo>,
                sections: MutableList<Section>
        ) {
            if (isMagazines) {
                presenter.topicPicker.setMagazines(topics)
            } else {
                presenter.topicPicker.setTopicsAndMagazines(topicsInitial, topics)
            }

            if (!sections.isNullOrEmpty()) {
                presenter.showMagazineSuggestions(sections)
            }
        }

        // Keeps the header view attached to the top edge of the sheet while it moves
        private class HeaderViewTransformer(private val headerView: View) : U4.a_2() {

            /**
             * Places the header so that its bottom edge touches the sheet's top: at translation
             * 1200 with a 150 px header, y becomes 1050.
             */
            override fun b(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View?) {
                headerView.y = translation - headerView.height
            }
        }

        /**
         * Closes out one sheet session: it hands the result to the caller, resets the layout,
         * stops a pending magazine suggestion load, drops the search back-press handler and logs a
         * cancel when nothing was saved.
         */
        private class BoardSheetDismissListener(
                private val onDismiss: (Boolean) -> Unit,
                private val presenter: BoardCustomizePresenter,
                private val layout: BottomSheetLayout
        ) : U4.b_2 {

            override fun a(bottomSheetLayout: BottomSheetLayout) {
                // resultHandled is true only after saveChanges created a new board, so the caller
                // learns whether a board now exists.
                onDismiss(presenter.resultHandled)
                ViewUtils.reset(layout)
                // loadDisposable is set only by loadMagazineSuggestions, so outside For You this
                // is usually null and the safe call does nothing.
                presenter.loadDisposable?.dispose()
                // Needed because the sheet can close while search mode still has the back-press
                // handler registered.
                presenter.flipboardActivity.removeOnBackPressedListener(presenter.dismissListener)

                // saveSucceeded is set only in the success callbacks of saveChanges, so a cancel,
                // a dismissal with no changes, or a failed save all log the cancel tap.
                if (!presenter.saveSucceeded) {
                    presenter.logCancelUsage()
                }

                bottomSheetLayout.D(this)
            }
        }

        /**
         * Turns an aggregate For You search into picker entries, capping each category separately
         * and dropping the board's root topic.
         */
        internal class SearchCategoryToTopicsMapper(private val presenter: BoardCustomizePresenter) : Function<List<SearchResultCategory>, List<TopicInfo>> {
            @Throws(Exception::class)
            override fun apply(response: List<SearchResultCategory>): List<TopicInfo> {
                return toTopicInfos(response)
            }

            private fun toTopicInfos(response: List<SearchResultCategory>): List<TopicInfo> {
                // Example: with a topic cap of 5 and a magazine cap of 3, a topic category with 8
                // hits and a magazine category with 4 give 5 + 3 = 8 entries, in category order.
                val results = response.flatMap {
                    // Any category other than the topic type is capped by the magazine count.
                    val max = if (it.category == SearchResultItem.FEED_TYPE_TOPIC) AppSettings.getConfig().forYouSearchTopicDisplayCount else AppSettings.getConfig().forYouSearchMagazineDisplayCount
                    // The root filter runs before take, so the root topic never uses up one of the
                    // capped slots.
                    it.searchResultItems.asSequence()
                        .filter { item ->
                            item.remoteid != presenter.rootRemoteId
                        }
                        .map { item ->
                            TopicInfo().apply {
                                feedType = item.feedType
                                // A null remoteid makes this cast throw inside map; the error then
                                // reaches onErrorResumeNext and is replaced by the fallback's
                                // source.
                                remoteid = item.remoteid as String
                                title = item.title
                                author = item.magazineAuthor
                                tileImage = item.imageURL
                            }
                        }
                        .take(max)
                        .toList()
                }

                return results
            }
        }

        /**
         * Turns a topic-only search into picker entries: every result is typed as a topic, the
         * root is dropped, and, unlike the aggregate mapper, there is no cap and no author or
         * image.
         */
        internal class SectionSearchToTopicsMapper(private val presenter: BoardCustomizePresenter) : Function<SectionSearchResponse, List<TopicInfo>> {
            @Throws(Exception::class)
            override fun apply(response: SectionSearchResponse): List<TopicInfo> {
                return toTopicInfos(response)
            }

            private fun toTopicInfos(response: SectionSearchResponse): List<TopicInfo> {
                val results = response.searchResultItems.asSequence()
                    .filter { it.remoteid != presenter.rootRemoteId }
                    .map {
                        TopicInfo().apply {
                            feedType = "topic"
                            remoteid = it.remoteid as String
                            title = it.title
                        }
                    }
                    .toList()
                return results
            }
        }

        /**
         * Handles failures inside each search's inner stream, so a failed request never reaches
         * the outer flatMap and later keystrokes still search.
         */
        private object EmptyTopicsOnErrorFallback : Function<Throwable, ObservableSource<List<TopicInfo>>> {
            @Throws(Exception::class)
            override fun apply(throwable: Throwable): ObservableSource<List<TopicInfo>> {
                return pb.l_2.I()
            }
        }

        /**
         * Used in loadMagazineSuggestions; it only logs, and the subscriber still gets the error.
         */
        private object ErrorLoggingConsumer : Consumer<Throwable> {
            @Throws(Exception::class)
            override fun accept(error: Throwable) {
                Logger.getDefault().logException(error)
            }
        }

        /**
         * Ignores the IoEvent's contents and returns the stored source, so the follow changes are
         * subscribed only after the unfollow step emits, once for each event it emits.
         */
        private class ObservableForwardingMapper(private val observable: pb.l_2<Unit>) : Function<IoEvent, ObservableSource<Unit>> {
            @Throws(Exception::class)
            override fun apply(it: IoEvent): ObservableSource<Unit> {
                return observable
            }
        }

        // Starts a pending user sync and waits up to five seconds for it to leave the started state
        private object SyncCompletionMapper : Function<Any, ObservableSource<User.SyncStatus>> {
            /**
             * The input value is ignored; the current user is read each time apply runs. When the
             * user has no pending changes, SYNC_NOT_REQUIRED is returned without starting a sync.
             */
            @Throws(Exception::class)
            override fun apply(it: Any): ObservableSource<User.SyncStatus> {
                val user = FlipboardManager.instance.currentUser
                val syncResult: pb.h_2<User.SyncStatus> = if (user.changed) {
                    user.startSync()
                    val syncStates = user.syncStateEvents.events().L { state -> state != User.SyncStatus.SYNC_STARTED }
                    RxUtils.observeOnMain(RxUtils.subscribeOnIo(syncStates)).M().k(5L, TimeUnit.SECONDS)
                } else {
                    pb.h_2.e(User.SyncStatus.SYNC_NOT_REQUIRED)
                }
                return syncResult.o()
            }
        }
    }

    // region View references
    private val customizeView: View =
        LayoutInflater.from(flipboardActivity).inflate(
            R.layout.board_topic_customize_view,
            parentBottomSheet,
            false
        )
    /**
     * Owns the rows, selection and search results; its OnSelectedTopicsChangedListener is how user
     * choices reach initialTopics.
     */
    private val topicPicker: TopicPickerCloud =
        customizeView.findViewById(R.id.topic_customize_picker)
    private val titleView: TextView =
        customizeView.findViewById(R.id.topic_customize_title)
    private val subtitleView: TextView =
        customizeView.findViewById(R.id.topic_customize_subtitle)
    private val searchBar: FLSearchEditText =
        customizeView.findViewById(R.id.topic_customize_search_bar)
    private val searchIcon: View =
        customizeView.findViewById(R.id.topic_customize_search_icon)
    private val searchWrapper: LinearLayout =
        customizeView.findViewById(R.id.topic_customize_search_wrapper)
    private val navBackButton: View =
        customizeView.findViewById(R.id.topic_customize_nav_back_button)
    /**
     * Moved by HeaderViewTransformer, so it stays pinned above the sheet while it slides.
     */
    private val buttonsContainer: View =
        customizeView.findViewById(R.id.topic_customize_buttons_container)
    private val cancelButton: TextView =
        customizeView.findViewById(R.id.topic_customize_cancel)
    private val doneButton: IconButton =
        customizeView.findViewById(R.id.topic_customize_done)
    private val maestraButton: ImageButton =
        customizeView.findViewById(R.id.customize_maestra)
    /**
     * Gets tabs and becomes visible only for the For You section; setSearchMode hides it during
     * search.
     */
    private val tabLayout: TabLayout =
        customizeView.findViewById(R.id.topic_customize_tab_layout)

    /**
     * Resolved through getGridSpacing when the picker tiles are sized in init.
     */
    private val gridSpacing = customizeView.bindDimen(R.dimen.topic_grid_spacing)
    // endregion

    // region State
    private var selectedTopics: Set<TopicInfo> = emptySet()
    /**
     * Despite its name, this holds the live selection after the first picker change, while
     * selectedTopics keeps the loaded state; getSelectionDiff treats it as the target state.
     */
    var initialTopics: Set<TopicInfo> = emptySet()
    /**
     * Reported as target_id in the edit event; after a board save it is replaced by the board's
     * returned subsections.
     */
    private var subsections: List<TopicInfo> = listOf()
    /**
     * Topic id left out of picker rows, search results and customize groups. It falls back to the
     * section's remoteId when no board matches, and a new board is created with it.
     */
    private var rootRemoteId: String? = null
    private val sectionTitle: String =
        section.title ?: flipboardActivity.getString(R.string.placeholder_title)
    /**
     * The board the sheet edits, found as it loads (the section's own board, or the board made on
     * its topic): saving the topics and the exclusions and ranking dialog both act on it.
     */
    private var boardId: String? = null
    /**
     * Stays -1 until a matching board loads; showExclusionsContent overwrites it with the board
     * info version, or 0 when that response has no board.
     */
    private var version: Int = -1
    /**
     * Holds only the most recent suggestion load; an earlier handle is overwritten without being
     * disposed.
     */
    private var loadDisposable: Disposable? = null
    /**
     * Stays false unless a save succeeds; dismissing the sheet without one logs a cancel tap.
     */
    private var saveSucceeded: Boolean = false
    /**
     * Passed to onDismiss when the sheet closes: true once a save created the board.
     */
    private var resultHandled: Boolean = false
    /**
     * Remote ids already sent to fetchSections, so that the fallback in loadMagazineSuggestions
     * never asks for the same magazine twice in one sheet session.
     */
    private val addedSectionRemoteIds = mutableListOf<String>()
    // endregion

    private val dismissListener by lazy {
        // Lazy, so one instance is added in search mode and the same instance is removed later.
        // Back then acts like the nav back button and returns true.
        FlipboardActivity.OnBackPressedListener {
            navBackButton.performClick()
            true
        }
    }

    /**
     * The order matters: views and state are set before the loads start, and updateDoneButtonState
     * runs while both sets are still empty, so Done starts disabled.
     */
    init {
        // region Dialog title
        val titleFormat = flipboardActivity.getString(R.string.fine_tune_board_title_format)
        // Only non-For You titles get the "#" prefix, and the span below has to cover that extra
        // character.
        val highlightedTitle = if (section.isForYou()) sectionTitle else "#$sectionTitle"
        val formattedTitle = titleFormat.formatWith(highlightedTitle)
        val spannable = SpannableString.valueOf(formattedTitle)
        // The span starts where "%s" sits in the raw format, which relies on the text before the
        // placeholder keeping its length when formatted.
        val startIndex = titleFormat.indexOf("%s")
        // Example: with "%s" at index 10 and the title "#tech", the red span covers characters 10
        // to 15, with the end exclusive.
        val endIndex = highlightedTitle.length + startIndex
        spannable.setSpan(
            ForegroundColorSpan(ViewUtils.getColor(flipboardActivity, R.color.brand_red)),
            startIndex,
            endIndex,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        titleView.text = spannable
        // For You gets a fixed subheader; any other section names its title in the subtitle.
        subtitleView.text = if (section.isForYou()) {
            flipboardActivity.getString(R.string.fine_tune_for_you_subheader)
        } else {
            flipboardActivity.getString(
                R.string.fine_tune_board_subtitle_format,
                sectionTitle
            )
        }
        // endregion

        // region Topic picker
        val topicRowWidth = DeviceInfo.screenWidth() - topicPicker.paddingLeft - topicPicker.paddingRight
        // Example: on a 1080 px screen with 16 px padding on each side the row is 1048 px, and
        // with 8 px spacing the tile size is 1048 - 24 = 1024.
        val tileSize = topicRowWidth - getGridSpacing() * 3
        // The first tab label depends on For You; the last argument tells the picker whether it is
        // in For You mode.
        topicPicker.configure(
            tileSize,
            topicRowWidth,
            R.layout.board_related_topic_row,
            R.layout.board_related_topic_view,
            if (section.isForYou()) R.string.search_topics_tab else R.string.selected_title,
            R.string.search_magazines_tab,
            section.isForYou()
        )
        // Hidden by default; only the For You branch below makes it visible again.
        tabLayout.visibility = View.GONE

        if (section.isForYou()) {
            // For You removes the search wrapper's bottom margin; other sections keep the margin
            // from the layout.
            val params = searchWrapper.layoutParams as LinearLayout.LayoutParams
            params.bottomMargin = 0
            searchWrapper.layoutParams = params
            val tabPersonalized = tabLayout.newTab().apply {
                setText(flipboardActivity.getText(R.string.following_title))
            }
            val tabSuggestions = tabLayout.newTab().apply {
                setText(flipboardActivity.getText(R.string.more_to_follow_title))
            }
            // Suggestions are added first, so position 0 means "more to follow", which is what the
            // listener's position check relies on.
            with(tabLayout) {
                addTab(tabSuggestions)
                addTab(tabPersonalized)
            }
            topicPicker.setTabDisplayMode(TopicPickerList.TabDisplayMode.MORE_TO_FOLLOW_ONLY)
            // This runs before the listener is attached, so the initial selection logs no usage
            // event; the display mode is set by hand just above.
            tabLayout.getTabAt(0)?.select()
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    val data = UsageEvent.create(
                        UsageEvent.EventAction.enter,
                        UsageEvent.EventCategory.personalize_for_you
                    )
                    // A null tab counts as not position 0 and switches to FOLLOWING_ONLY.
                    val isSuggestionsTab = tab?.position == 0
                    topicPicker.setTabDisplayMode(
                        if (isSuggestionsTab) {
                            TopicPickerList.TabDisplayMode.MORE_TO_FOLLOW_ONLY
                        } else {
                            TopicPickerList.TabDisplayMode.FOLLOWING_ONLY
                        }
                    )
                    data.set(
                        UsageEvent.CommonEventData.type, if (isSuggestionsTab) {
                            UsageEvent.EventDataType.more_to_follow
                        } else {
                            UsageEvent.EventDataType.following
                        }
                    )
                    data.submit()
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {}
                override fun onTabReselected(tab: TabLayout.Tab?) {}
            })
            tabLayout.visibility = View.VISIBLE
            // Loads the followed topics and magazines as the baseline (false) and then starts the
            // magazine suggestion load from there.
            updateFollowedItemsInForYou(false)
            // Runs at the same time as the followed-items coroutine, so its filter sees whatever
            // selectedTopics holds when the response arrives.
            loadForYouRecommendations()
        } else {
            // Non-For You sections load their board first, and fetchCustomizeBoard always follows.
            loadSectionSubsections()
        }
        updateDoneButtonState()
        topicPicker.onSelectedTopicsChangedListener = (object : TopicPickerCloud.OnSelectedTopicsChangedListener {
            override fun onSelectedTopicsChanged(
                currentSelectedTopics: Map<String, TopicInfo>,
                topicInfo: TopicInfo,
                checked: Boolean
            ) {
                // Tapping a quasi topic switches to search mode and leaves both selection sets
                // untouched.
                if (topicInfo.isQuasiTopic) {
                    setSearchMode(true)
                    topicPicker.refreshTopicPicker()
                } else {
                    // Replaces the live selection with the picker's map values (and the root,
                    // which the picker leaves out), leaving selectedTopics as the loaded baseline
                    // for the diff and the Done button state.
                    initialTopics = currentSelectedTopics.values.toSet() + selectedTopics.filter { it.remoteid == rootRemoteId }
                    updateDoneButtonState()
                }
            }
        })
        // endregion

        // region Search
        searchBar.setOnFocusChangeListener { _, hasFocus: Boolean -> onSearchFocusChanged(parentBottomSheet, hasFocus) }
        // The query waits until typing pauses for 250 ms and is trimmed, so "tech " and "tech"
        // send the same request.
        searchBar.textChanges()
            .debounce(250, TimeUnit.MILLISECONDS)
            .observeOnMain()
            .flatMap { text: CharSequence ->
                val queryString = text.toString().trim()
                // A query of only spaces trims to empty and takes the no-search branch.
                if (queryString.isNotEmpty()) {
                    // make service call(s) with queryString
                    if (section.isForYou()) {
                        // For You search, mixing magazines and topics
                        FlipboardManager.instance.flapClient.searchSectionsAggregate(
                            queryString,
                            max(
                                AppSettings.getConfig()
                                    .forYouSearchMagazineDisplayCount,
                                AppSettings.getConfig()
                                    .forYouSearchTopicDisplayCount
                            )
                        ).map(SearchCategoryToTopicsMapper(this))
                            .onErrorResumeNext(EmptyTopicsOnErrorFallback)
                    } else {
                        // topic picker dialog, only search for topics
                        FlipboardManager.instance.flapClient.searchSections(queryString, "topic")
                            .observeOnMain()
                            .map(SectionSearchToTopicsMapper(this))
                            .onErrorResumeNext(EmptyTopicsOnSectionErrorFallback)
                    }.doOnNext(TopicSearchResultConsumer())
                } else {
                    // After onSearchCleared the focus has already moved to customizeView when the
                    // empty text arrives, so that path ends in reset; an empty query while still
                    // focused only refreshes.
                    if (searchBar.isFocused) {
                        topicPicker.refreshTopicPicker()
                    } else {
                        topicPicker.reset()
                    }
                    // empty query, no results
                    Observable.empty()
                }
            }.subscribe(ObserverAdapter())

        // The on-screen back arrow and, through dismissListener, the system back button both leave
        // search mode this way.
        navBackButton.setOnClickListener { onSearchCleared() }
        // endregion

        // region Confirmation buttons
        cancelButton.setText(negativeButtonStringResId)
        // Cancel asks before dropping changes; Done may ask before unfollowing; see the handlers
        // below.
        cancelButton.setOnClickListener { onCancelClicked(parentBottomSheet) }
        doneButton.setText(positiveButtonStringResId)
        doneButton.setOnClickListener { onDoneClicked(parentBottomSheet) }
        // Registered once per presenter on the shared layout; the listener itself handles the
        // cleanup when the sheet closes.
        parentBottomSheet.addOnSheetDismissedListener(
            BoardSheetDismissListener(notifyDismissed, this, parentBottomSheet)
        )
        // endregion

        // region Maestra
        if (FlipboardManager.instance.isMaestraEnabled()) {
            // The exclusions and ranking dialog is reachable only while this flag is on.
            maestraButton.visibility = View.VISIBLE
            maestraButton.setOnClickListener { onExclusionsClicked() }
        } else {
            maestraButton.visibility = View.GONE
        }
        // endregion
    }

    /**
     * Search mode shows the back arrow, hides the search icon and tabs, and registers the
     * back-press handler. Leaving it shows the tabs again only for For You.
     */
    private fun setSearchMode(enableSearchMode: Boolean) {
        navBackButton.visibility = if (enableSearchMode) View.VISIBLE else View.GONE
        searchIcon.visibility = if (enableSearchMode) View.GONE else View.VISIBLE
        tabLayout.visibility = if (!enableSearchMode && section.isForYou()) View.VISIBLE else View.GONE
        if (enableSearchMode) {
            flipboardActivity.addOnBackPressedListener(dismissListener)
            ViewUtils.showKeyboard(searchBar)
        } else {
            flipboardActivity.removeOnBackPressedListener(dismissListener)
        }
    }

    private fun getGridSpacing(): Int = gridSpacing.value

    // First: topics to add, second: topics to remove.
    private fun getSelectionDiff(): Pair<Set<TopicInfo>, Set<TopicInfo>> {
        // Example: baseline {A, B} and live selection {B, C} give topics to add {C} and topics to
        // remove {A}; equal sets give two empty sets.
        val topicsToAdd = initialTopics.subtract(selectedTopics)
        val topicsToRemove = selectedTopics.subtract(initialTopics)
        return Pair(topicsToAdd, topicsToRemove)
    }

    /**
     * Reacts only when focus is gained; losing focus does not leave search mode, which takes the
     * back arrow or back press.
     */
    private fun onSearchFocusChanged(parentBottomSheet: BottomSheetLayout, hasFocus: Boolean) {
        if (hasFocus) {
            setSearchMode(true)
            parentBottomSheet.expandSheet()
            topicPicker.refreshTopicPicker()
        }
    }

    /**
     * The text is cleared first so that the debounced empty query arrives after focus has moved
     * off the search bar and resets the picker.
     */
    private fun onSearchCleared() {
        searchBar.setText("")
        setSearchMode(false)
        topicPicker.reset()
        customizeView.requestFocus()
        ViewUtils.hideKeyboard(customizeView)
    }

    /**
     * Reached only when Maestra is enabled.
     */
    private fun onExclusionsClicked() {
        showExclusionsDialog()
    }

    /**
     * Saves in three ways: it blocks an empty personalized selection, asks before unfollowing
     * followed topics, closes when nothing changed, and otherwise saves at once.
     */
    private fun onDoneClicked(parentBottomSheet: BottomSheetLayout) {
        // Any personalizable section needs at least one selected topic; the toast is shown and
        // nothing is saved.
        if (section.isPersonalizable() && initialTopics.isEmpty()) {
            ViewUtils.showToast(flipboardActivity, R.string.personalize_deselect_all_error_message)
            return
        }
        val (topicsToAdd, topicsToRemove) = getSelectionDiff()
        // Only removals of topics the user follows need confirmation; other removals and all
        // additions go straight to saving.
        val followedTopicsToRemove = topicsToRemove.filter {
            FollowedTopicsManager.isFollowedTopic(it.remoteid)
        }
        if (followedTopicsToRemove.isNotEmpty()) {
            // Each name is "#title" indented by four spaces. Two topics A and B give "\n\n    #A\n
            // #B\n", which is added after the message.
            val topicNames = followedTopicsToRemove.joinToString("\n", "\n\n", "\n") {
                "#${it.title}".prependIndent()
            }
            // Two or more topics use the plural message; exactly one uses the singular one.
            val messageResId = if (followedTopicsToRemove.size > 1) {
                R.string.personalize_for_you_confirmation_message
            } else {
                R.string.personalize_for_you_confirmation_message_singular
            }
            MaterialAlertDialogBuilder(customizeView.context).setTitle(R.string.are_you_sure)
                .setMessage(customizeView.context.getString(messageResId) + topicNames)
                .setPositiveButton(R.string.yes_continue_button) { _, _ ->
                    saveChanges(topicsToRemove, topicsToAdd, version, parentBottomSheet)
                }
                .setNegativeButton(R.string.no_back_button, null)
                .setOnDismissListener { parentBottomSheet.sheetView.visibility = View.VISIBLE }
                .show()
            // Hides the sheet while the dialog is up; the dialog's dismiss listener makes it
            // visible again after either button or a cancel.
            parentBottomSheet.sheetView.visibility = View.GONE
        } else if (topicsToAdd.isEmpty() && topicsToRemove.isEmpty()) {
            parentBottomSheet.dismissSheet()
        } else {
            // The version is the one stored at load time, or -1 when no board matched.
            saveChanges(topicsToRemove, topicsToAdd, version, parentBottomSheet)
        }
    }

    /**
     * Closes at once when the diff is empty; otherwise it asks first and, like Done, hides the
     * sheet while the prompt is open.
     */
    private fun onCancelClicked(parentBottomSheet: BottomSheetLayout) {
        val (topicsToAdd, topicsToRemove) = getSelectionDiff()
        if (topicsToAdd.isEmpty() && topicsToRemove.isEmpty()) {
            parentBottomSheet.dismissSheet()
        } else {
            MaterialAlertDialogBuilder(customizeView.context).setTitle(R.string.magazine_editing_discard_changes_prompt)
                .setMessage(R.string.magazine_editing_discard_changes_message)
                .setPositiveButton(R.string.verify_email_data_loss_confirm_button) { _, _ ->
                    parentBottomSheet.dismissSheet()
                }
                .setNegativeButton(R.string.back_button, null)
                .setOnDismissListener { parentBottomSheet.sheetView.visibility = View.VISIBLE }
                .show()
            parentBottomSheet.sheetView.visibility = View.GONE
        }
    }

    /**
     * Done is enabled and fully opaque only when the diff has an addition or a removal; otherwise
     * it is disabled at 60% opacity.
     */
    private fun updateDoneButtonState() {
        val (topicsToAdd, topicsToRemove) = getSelectionDiff()
        val hasChanges = !(topicsToAdd.isEmpty() && topicsToRemove.isEmpty())
        doneButton.isEnabled = hasChanges
        if (hasChanges) {
            doneButton.alpha = 1.0f
        } else {
            doneButton.alpha = 0.6f
        }
    }

    /**
     * Finds the user's board for this section, records its id, root, subsections and version, and
     * shows the non-root subsections as selected. With no match, boardId stays null, so a save
     * creates a board.
     */
    private fun loadSectionSubsections() {
        val boardsRequest: Observable<BoardsResponse> = if (section.isBoardSection()) {
            FlipboardManager.instance.flapClient.getBoardsForSection(section)
        } else {
            FlipboardManager.instance.flapClient.getBoards()
        }
        boardsRequest.subscribeOnIo()
            .observeOnMain()
            .doOnNext { boardsResponse ->
                boardsResponse.results.findLast { tocSection ->
                    tocSection.rootTopic?.remoteid?.let {
                        // The match is against the section's root topic, or its own remoteId when
                        // it has none; a board without a root topic never matches.
                        Section.remoteIdsMatch(
                            it,
                            section.meta.rootTopic ?: section.remoteId
                        )
                    } ?: false
                }?.let { tocSection ->
                    boardId = tocSection.boardId
                    // The flag is set before the sets are built, so the picker shows these topics
                    // as checked.
                    tocSection.subsections.forEach { it.isSelected = true }
                    subsections = tocSection.subsections
                    rootRemoteId = tocSection.rootTopic?.remoteid
                    topicPicker.setTopicsAndMagazines(
                        tocSection.subsections.filterNot {
                            it.remoteid == rootRemoteId
                        },
                        listOf()
                    )
                    // Baseline and live selection are set to the same set, so the diff is empty
                    // until the user changes something.
                    selectedTopics = tocSection.subsections.toSet()
                    initialTopics = selectedTopics
                    version = tocSection.version
                } ?: run {
                    rootRemoteId = section.remoteId
                }
            }
            .doFinally { fetchCustomizeBoard() }
            .subscribe(ObserverAdapter())
    }

    /**
     * Emits each customize group separately and adds it to the picker on the main thread, then
     * clears the section's customizing flag however the request ends.
     */
    private fun fetchCustomizeBoard() {
        FlipboardManager.instance.flapClient.boardClient
            .customizeBoard(rootRemoteId)
            .subscribeOnIo()
            .flatMap(CustomizeBoardGroupsMapper())
            .observeOnMain()
            .doOnNext(TopicGroupConsumer())
            .doFinally { clearSectionEditing() }
            .subscribe(ObserverAdapter())
    }

    private fun clearSectionEditing() {
        // Runs when the customize fetch ends, whether it completes or fails.
        section.setCustomizing(false)
    }

    /**
     * Builds picker entries for the user's followed topic and magazine sections off the main
     * thread. On the first load (false) every entry is selected; on a refresh (true) only those in
     * the live selection are.
     */
    private fun updateFollowedItemsInForYou(forceRefresh: Boolean) {
        flipboardActivity.lifecycleScope.launch(Dispatchers.Default) {
            val personalizedTopicInfos = FlipboardManager.instance.user
                .sections
                .filter { section -> section.isTopic }
                .map { section ->
                    TopicInfo(section.feedSection).apply {
                        // Membership uses TopicInfo equality against initialTopics, so the user's
                        // unticks survive the refresh that follows a suggestion load.
                        isSelected = !forceRefresh || this in initialTopics
                    }
                }
            val magazineSections = FlipboardManager.instance.user
                .sections
                .filter { section -> section.isMagazine() }
            val followedMagazineInfos = magazineSections
                .map { section ->
                    TopicInfo(section.feedSection).apply {
                        isSelected = !forceRefresh || this in initialTopics
                        author = section.author
                    }
                }
            // Topics come before magazines; this combined list becomes both subsections and
            // selectedTopics.
            val combinedItems = personalizedTopicInfos.plus(followedMagazineInfos)

            // These fields are written on Main together with the picker update below. The first
            // load makes baseline and live selection equal, so the diff is empty; the refresh that
            // follows a suggestion load keeps the live selection (what the user has changed since).
            launch(Dispatchers.Main) {
                subsections = combinedItems
                selectedTopics = combinedItems.toSet()
                if (!forceRefresh) initialTopics = selectedTopics
                // Topics and magazines go to the picker as separate lists, although they share one
                // selection set.
                topicPicker.setTopicsAndMagazines(personalizedTopicInfos, followedMagazineInfos)
                // Only the first load starts suggestions; the refresh that a finished suggestion
                // load triggers passes true, so the two calls do not loop.
                if (!forceRefresh) {
                    loadMagazineSuggestions(magazineSections)
                }
            }
        }
    }

    /**
     * Loads recommended topics and magazines, drops any the user already has, adds follower counts
     * to the magazines and hands both lists to the picker.
     */
    private fun loadForYouRecommendations() {
        FlipboardManager.instance.flapClient.getForYouRecommendations(
            AppSettings.getConfig()
                .forYouRecommendedTopicDisplayCount,
            AppSettings.getConfig()
                .forYouRecommendedMagazineDisplayCount
        ).subscribeOnIo()
            .observeOnIo()
            .doOnNext { response: FeedItemStream ->
                val recommendedTopics = response.stream
                    ?.firstOrNull { it.isRecommendedTopics }
                    ?.items
                    ?.mapNotNull { it.section }
                    ?.filter { feedSection ->
                        val remoteId = feedSection.remoteid
                        // Entries without a remoteid are kept. Entries whose id matches any id in
                        // selectedTopics are dropped; this list is read from the IO thread.
                        remoteId == null || selectedTopics.none { Section.remoteIdsMatch(remoteId, it.remoteid) }
                    } ?: emptyList()
                val recommendedMagazines = response.stream
                    ?.firstOrNull { it.isRecommendedMagazines }
                    ?.items
                    ?.mapNotNull { it.section }
                    ?.filter { feedSection ->
                        val remoteId = feedSection.remoteid
                        remoteId == null || selectedTopics.none { Section.remoteIdsMatch(remoteId, it.remoteid) }
                    } ?: emptyList()
                // Magazines without a social id add nothing to the commentary request and keep an
                // empty follower label.
                val socialIds = recommendedMagazines.mapNotNull { it.socialId }
                FlipboardManager.instance.fetchCommentary(socialIds) { result ->
                    val topics = recommendedTopics.map { TopicInfo(it) }
                    val magazines = recommendedMagazines.map { TopicInfo(it) }
                    // Each commentary item fills in the follower figure of the magazine with the
                    // same social id; with no follower metric the label becomes "".
                    for (item in result.items) {
                        val followers = item.profileMetrics
                            ?.firstOrNull { it?.type == "follower" }
                            ?.value ?: ""
                        magazines.firstOrNull { it.socialId == item.id }?.followersFormatted = followers
                    }
                    // Posting to the view moves the picker update onto the main thread, whatever
                    // thread the commentary callback uses.
                    getCustomizeView().post {
                        topicPicker.setRecommendedItems(
                            RecommendedItems(
                                getActivity().getString(R.string.topics_recommended_for_you),
                                getActivity().getString(R.string.magazines_recommended_for_you),
                                topics = topics.toMutableList(),
                                magazines = magazines.toMutableList()
                            )
                        )
                    }
                }
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * Chooses up to six followed magazines that still lack an author or image and fetches them.
     * When the fetch completes, it refreshes the followed items so the picker shows the new data.
     */
    private fun loadMagazineSuggestions(magazineSections: List<Section>) {
        val layoutManager = topicPicker.layoutManager as GridLayoutManager
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        var finalFilteredMagazines: List<Section> = emptyList()
        // -1 means no row is laid out yet, and the fallback below is used instead.
        if (firstVisiblePosition > -1) {
            val magazineCardTopicsOnly = topicPicker.topicPickerList
                ?.rows()
                ?.subList(
                    firstVisiblePosition,
                    layoutManager.findLastVisibleItemPosition() + 1
                )
                ?.filterIsInstance<TopicPickerList.MagazineTile>()
                ?.filterNot {
                    // Keeps only tiles missing an author or an image, since complete tiles need no
                    // fetch.
                    it.info().author != null && it.info().tileImage != null
                }
                ?.take(6) ?: emptyList()

            // Keep the magazine sections that match a topic tile on screen.
            finalFilteredMagazines = magazineSections.filter { section ->
                magazineCardTopicsOnly.any { it.info().remoteid == section.remoteId }
            }
        }

        // Used when nothing is visible or no visible tile matched; unlike the on-screen path, it
        // skips sections already fetched this session.
        if (finalFilteredMagazines.isEmpty()) {
            finalFilteredMagazines = magazineSections.filterNot {
                (it.author != null && it.imageURL != null) ||
                    addedSectionRemoteIds.contains(it.remoteId)
            }.take(6)
        }
        if (!finalFilteredMagazines.isEmpty()) {
            val sectionRemoteIds = finalFilteredMagazines.map { it.remoteId }
            // Recorded before the fetch, so a repeat fallback call in this session cannot pick
            // them again.
            addedSectionRemoteIds.addAll(sectionRemoteIds)
            val resultSubject = Mb.b_2.V0<FeedItemStream>().toSerialized()
            LifecycleBinder.bind(resultSubject, flipboardActivity)
                .delay(2, TimeUnit.SECONDS)
                .subscribeOnIo()
                .observeOnMain()
                .doOnSubscribe {
                    // Stored so that dismissing the sheet disposes this load.
                    loadDisposable = it
                }.doOnComplete {
                    // The refresh (true) keeps the user's live selection and does not start
                    // another suggestion load.
                    updateFollowedItemsInForYou(true)
                }.doOnError(ErrorLoggingConsumer)
                .subscribe(ObserverAdapter())
            // The results go to resultSubject, whose chain above waits two seconds before it
            // reacts.
            fetchSections(
                finalFilteredMagazines,
                false,
                false,
                0,
                resultObserver = resultSubject
            )
        }
    }

    /**
     * saveSucceeded is set to true just before each call shown here, so success is reported as 1.
     * target_id lists the current subsections, separated by commas.
     */
    private fun submitEditEvent() {
        val data =
            SectionUsageEvents.create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        data.set(UsageEvent.CommonEventData.success, if (saveSucceeded) 1 else 0)
        data.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
        data.set(UsageEvent.CommonEventData.method, navMethod)
        data.set(UsageEvent.CommonEventData.nav_from, navFrom)
        data.set(UsageEvent.CommonEventData.target_id,
            subsections.joinToString(",") { it.remoteid })
        data.set(UsageEvent.CommonEventData.section_id, section.remoteId)
        data.submit()
    }

    /**
     * Asks for the current board info and opens the dialog from it; boardId is null when no board
     * was found, and any error shows a toast.
     */
    private fun showExclusionsDialog() {
        FlipboardManager.instance.flapClient.boardClient
            .getBoardInfo(boardId)
            .subscribeOnIo()
            .observeOnMain()
            .doOnNext { response: BoardsResponse ->
                showExclusionsContent(response)
            }
            .doOnError {
                ViewUtils.showToast(getActivity(), R.string.compose_url_shorten_error)
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * Builds a map from topic id to excluded flag. A fixed entry for one section id, or the root
     * topic, is added unchecked, then every current exclusion is added checked. Changes are sent
     * only when the user changes something.
     */
    private fun showExclusionsContent(response: BoardsResponse) {
        val tocSection = response.results.firstOrNull()
        val rootTopicId = tocSection?.rootTopic?.remoteid
        val currentRanking = tocSection?.ranking ?: BoardRanking.personalized
        // A mutable holder shared by the spinner listener and the Done click, so both see the
        // latest chosen ranking.
        val selectedRanking = Ref.ObjectRef<BoardRanking>()
        selectedRanking.element = currentRanking
        // This one section id gets a fixed unchecked entry in place of its root topic.
        val exclusionsMap: MutableMap<String, Boolean> = if (section.remoteId == "auth/flipboard/coverstories") {
            mutableMapOf("flipboard/maestra%2Fcf" to false)
        } else if (rootTopicId != null) {
            mutableMapOf(rootTopicId to false)
        } else {
            LinkedHashMap()
        }
        // Replaces the field that saveChanges also uses; with no board in the response it becomes
        // 0.
        version = tocSection?.version ?: 0
        val boardExclusions = (tocSection?.excludedSubsections ?: emptyList()).map { it.remoteid }
        // Exclusions become checked entries, and an exclusion equal to the root topic turns that
        // entry checked.
        for (topicId in boardExclusions) {
            exclusionsMap[topicId] = true
        }
        // Follows the map's insertion order, so list position i always maps to topicIds[i].
        val topicIds = exclusionsMap.keys.toTypedArray()
        val dialog = FLDialog(getActivity())
        val dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.board_exclusions_dialog, null)

        val exclusionsList = dialogView.findViewById<ListView>(R.id.board_exclusions_list)
        // Only the root topic gets the "Root Topic" label, so the user can tell it apart.
        val labels = topicIds.map { topicId ->
            if (topicId == rootTopicId) "Exclude Root Topic $topicId" else "Exclude $topicId"
        }.toTypedArray()
        // The adapter reads the same map that the click listener writes, so checks survive when
        // rows are rebuilt.
        exclusionsList.adapter = CheckableTopicAdapter(exclusionsList, exclusionsMap, topicIds, getActivity(), labels)
        exclusionsList.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        exclusionsList.setOnItemClickListener { _, _, position, _ ->
            exclusionsMap[topicIds[position]] = exclusionsList.isItemChecked(position)
        }

        val rankingSpinner = dialogView.findViewById<Spinner>(R.id.board_exclusions_ranking_spinner)
        val entries = BoardRanking.entries
        rankingSpinner.adapter = ArrayAdapter(
            getActivity(),
            android.R.layout.simple_list_item_1,
            android.R.id.text1,
            entries.map { it.name }
        )
        // The starting position comes from the same entries list that the listener indexes, so
        // positions and rankings line up.
        rankingSpinner.setSelection(entries.indexOf(selectedRanking.element))
        rankingSpinner.onItemSelectedListener = BoardRankingSpinnerListener { selectedRanking.element = it }

        val primaryButton = dialogView.findViewById<Button>(R.id.edu_sheet_action_primary)
        // The dialog closes first. Only entries whose state differs from the board's exclusions
        // are sent: with the board excluding x, unticking x gives remove [x] and add [].
        primaryButton.setOnClickListener {
            dialog.dismiss()
            val exclusionsToAdd = ArrayList<String>()
            val exclusionsToRemove = ArrayList<String>()
            for ((topicId, excluded) in exclusionsMap) {
                if (excluded) {
                    if (!boardExclusions.contains(topicId)) {
                        exclusionsToAdd.add(topicId)
                    }
                } else if (boardExclusions.contains(topicId)) {
                    exclusionsToRemove.add(topicId)
                }
            }
            // With no exclusion change and the same ranking, no request is made; the ranking is
            // sent as its lowercase name.
            if (exclusionsToAdd.isNotEmpty() || exclusionsToRemove.isNotEmpty() || selectedRanking.element != currentRanking) {
                FlipboardManager.instance.flapClient.boardClient
                    .updateBoardAddAndRemoveExclusionsAndRanking(
                        boardId,
                        exclusionsToAdd,
                        exclusionsToRemove,
                        selectedRanking.element.name.lowercase(),
                        version
                    )
                    .subscribeOnIo()
                    .doOnComplete { fetchSection(section, true, false) }
                    .doOnError(ShortenUrlErrorConsumer())
                    .subscribe(ObserverAdapter())
            }
        }
        primaryButton.text = getActivity().getString(R.string.done_button)

        val secondaryButton = dialogView.findViewById<Button>(R.id.edu_sheet_action_secondary)
        secondaryButton.setOnClickListener { dialog.dismiss() }
        secondaryButton.text = getActivity().getString(R.string.cancel_button)
        dialog.setContentView(dialogView)
        dialog.show()
    }

    /**
     * Shows progress, sends the For You follow changes or the board update or creation, waits for
     * the user sync, and reports the result. doFinally always closes the sheet, so the dismiss
     * listener runs after every save attempt.
     */
    private fun saveChanges(
        topicsToRemove: Set<TopicInfo>,
        topicsToAdd: Set<TopicInfo>,
        version: Int,
        parentBottomSheet: BottomSheetLayout
    ) {
        doneButton.showProgress(null)
        doneButton.isEnabled = false
        val saveRequest: Observable<*> = if (section.isForYou()) {
            // Only removed topics that the user follows and whose section is a topic go through
            // FollowedTopicsManager; all removals still go through applyForYouChanges.
            val topicSectionsToUnfollow = topicsToRemove
                .filter { FollowedTopicsManager.isFollowedTopic(it.remoteid) }
                .map { FlipboardManager.instance.user.getSectionById(it.remoteid) }
                .filter { it.isTopic }
            // fromCallable defers the follow and unfollow work until subscription, which
            // subscribeOnIo then moves off the main thread.
            var followChanges: Observable<Unit> = Observable.fromCallable {
                applyForYouChanges(topicsToRemove, topicsToAdd)
            }
            // When followed topics are removed, the unfollow request runs first and the follow
            // changes start only after it emits.
            if (topicSectionsToUnfollow.isNotEmpty()) {
                followChanges = FollowedTopicsManager.unfollowTopics(topicSectionsToUnfollow, "personalize_sheet")
                    .flatMap(ObservableForwardingMapper(pb.l_2.wrap(followChanges)))
            }
            followChanges.subscribeOnIo()
                .observeOnMain()
                .doOnNext {
                    // Set on the main thread after the follow changes ran, before the edit event
                    // reads it.
                    saveSucceeded = true
                    submitEditEvent()
                }
        } else {
            val boardRequest: Observable<BoardsResponse> = if (boardId != null) {
                // An empty set is sent as null, not as an empty list.
                val addedTopicIds = if (topicsToAdd.isNotEmpty()) topicsToAdd.map { it.remoteid } else null
                val removedTopicIds = if (topicsToRemove.isNotEmpty()) topicsToRemove.map { it.remoteid } else null
                FlipboardManager.instance.flapClient.boardClient
                    .updateBoard(boardId, addedTopicIds, removedTopicIds, version)
            } else {
                // A new board holds the added topics with the root appended last.
                val topicIds = topicsToAdd.map { it.remoteid } + rootRemoteId
                FlipboardManager.instance.flapClient.boardClient
                    .createBoard(section.title, rootRemoteId, topicIds)
            }
            boardRequest.subscribeOnIo()
                .observeOnMain()
                .doOnNext { boardsResponse ->
                    val tocSection = boardsResponse.results.firstOrNull()
                    // With no board in the response, nothing is marked saved, but the chain still
                    // goes on to the sync step.
                    if (tocSection != null) {
                        saveSucceeded = true
                        subsections = tocSection.subsections
                        // A null boardId means this save created the board, which is the only case
                        // where resultHandled becomes true.
                        if (boardId == null) {
                            resultHandled = true
                            User.globalEventBus.post(BoardCreatedEvent(FlipboardManager.instance.user, tocSection.remoteid))
                            BoardUsage.logBoardCreated("topical_board", 1, navFrom, tocSection)
                        }
                        submitEditEvent()
                    }
                }
        }
        // Each save emission starts a sync wait; only its status decides which toast is shown.
        saveRequest.flatMap(SyncCompletionMapper)
            .observeOnMain()
            .doOnNext { syncResult: User.SyncStatus ->
                if (syncResult != User.SyncStatus.SYNC_SUCCEEDED && syncResult != User.SyncStatus.SYNC_NOT_REQUIRED) {
                    ViewUtils.showToast(getActivity(), R.string.please_try_again_later)
                } else {
                    ViewUtils.showToast(getActivity(), R.string.magazine_editing_updated_item_toast)
                    fetchSection(section, true, false)
                }
            }
            .doOnError {
                ViewUtils.showToast(getActivity(), R.string.please_try_again_later)
            }
            .doFinally {
                doneButton.hideProgress()
                doneButton.isEnabled = true
                parentBottomSheet.dismissSheet()
            }
            .subscribe(ObserverAdapter())
    }

    /**
     * Unfollows every removed topic and then follows every added one, in set order; removals
     * always come before additions.
     */
    private fun applyForYouChanges(topicsToRemove: Set<TopicInfo>, topicsToAdd: Set<TopicInfo>) {
        for (topicInfo in topicsToRemove) {
            val sectionToRemove: Section = FlipboardManager.instance.user.getSectionById(topicInfo.remoteid)
            FlipboardManager.instance.user.unfollowSection(
                sectionToRemove, true, "personalize_sheet", null, null
            )
        }
        // Only the last addition passes true as the third argument: with three topics, indices 0
        // and 1 pass false and index 2 passes true.
        topicsToAdd.forEachIndexed { index, topicInfo ->
            val sectionToAdd: Section = FlipboardManager.instance.user.getSectionById(
                topicInfo.remoteid, topicInfo.feedType, topicInfo.title, topicInfo.service, null, false
            )
            // Copies the picker's image and author onto the section before it is followed.
            sectionToAdd.imageURL = topicInfo.tileImage
            sectionToAdd.meta.authorDisplayName = topicInfo.author
            FlipboardManager.instance.user.followSection(
                sectionToAdd, true, index == topicsToAdd.size - 1, "personalize_sheet"
            )
        }
    }

    /**
     * Used by show() to put the sheet on screen and by the recommendation callback to post to the
     * main thread.
     */
    fun getCustomizeView() = customizeView

    fun getActivity() = flipboardActivity



    // True when the customize response holds exactly one group; its title is then not used
    private var hasSingleGroup = false

    /**
     * Called from the dismiss listener only when no save succeeded, and logged as a tap on the
     * section with the navigation source.
     */
    private fun logCancelUsage() {
        UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.section).apply {
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.nav_method, navMethod)
            set(UsageEvent.CommonEventData.section, section)
        }.submit()
    }

    /**
     * Returns the raw title, which may be null, for the group header format.
     */
    private fun formatTopicHashtag(): String? {
        return section.title
    }

    /**
     * Adds one popular-magazines group, built from the given sections minus any equal to the
     * edited section.
     */
    private fun showMagazineSuggestions(magazineSuggestions: List<Section>) {
        topicPicker.addTopicPickerGroup(
                TopicPickerGroup(
                        flipboardActivity.getString(R.string.customize_feed_popular_magazines_header),
                        null,
                        false,
                        false,
                        magazineSuggestions
                                .filter { it != section }
                                .map { TopicInfo(it) }
                                .toList())
        )
    }

    /**
     * Records whether the response has exactly one group before the returned source is subscribed,
     * so TopicGroupConsumer reads the flag for this response.
     */
    private inner class CustomizeBoardGroupsMapper : Function<CustomizeBoardResponse, ObservableSource<TopicGroup>> {

        @Throws(Exception::class)
        override fun apply(customizeBoardResponse: CustomizeBoardResponse): ObservableSource<TopicGroup> {
            hasSingleGroup = customizeBoardResponse.groups.size == 1
            return pb.l_2.W(customizeBoardResponse.groups)
        }
    }

    /**
     * Adds each customize group to the picker without the root topic. Preselected topics are
     * ticked and added to the live selection only, so they count as additions when saving.
     */
    private inner class TopicGroupConsumer : Consumer<TopicGroup> {

        @Throws(Exception::class)
        override fun accept(topicGroup: TopicGroup) {
            // The generic title is the default. A lone group always keeps it; with several groups
            // a group's own title replaces it unless that title is null.
            var title = customizeView.context.getString(R.string.what_else_do_you_like_about_title, formatTopicHashtag())
            if (!hasSingleGroup) {
                val groupTitle = topicGroup.title
                if (groupTitle != null) {
                    title = groupTitle
                }
            }
            topicPicker.addTopicPickerGroup(TopicPickerGroup(
                    title,
                    null,
                    false,
                    false,
                    topicGroup.topics.asSequence()
                            .filter { it.remoteid != rootRemoteId }
                            .toList()))
            if (section.isTopicPreselectEnabled) {
                val preselectedTopics = topicGroup.topics.filter { it.preselect }
                for (topic in preselectedTopics) {
                    topic.isSelected = true
                }
                // Only initialTopics grows, so getSelectionDiff reports these topics as additions.
                initialTopics = initialTopics + preselectedTopics
                topicPicker.updateSelectedTopics()
            }
        }
    }

    /**
     * Shows each result list in the picker; the magazine tab title is passed only when the section
     * allows magazine search.
     */
    private inner class TopicSearchResultConsumer : Consumer<List<TopicInfo>> {

        @Throws(Exception::class)
        override fun accept(searchResults: List<TopicInfo>) {
            topicSearchResults(searchResults)
        }

        private fun topicSearchResults(searchResults: List<TopicInfo>) {
            // Posting moves the picker update onto the main thread, since the aggregate search is
            // not observed on main.
            customizeView.post {
                topicPicker.setSearchResults(
                        searchResults,
                        flipboardActivity.getString(R.string.search_topics_tab),
                        if (section.isMagazineSearchEnabled) flipboardActivity.getString(R.string.search_magazines_tab) else null)
            }
        }
    }

    /**
     * Used by the topic-only search; like the other fallback, it keeps a failed request from
     * ending the search stream.
     */
    private object EmptyTopicsOnSectionErrorFallback : Function<Throwable, ObservableSource<List<TopicInfo>>> {
        @Throws(Exception::class)
        override fun apply(throwable: Throwable): ObservableSource<List<TopicInfo>> {
            return pb.l_2.I()
        }
    }

    /**
     * Applies the checked state from the map to each row as it is built; the map is the one the
     * dialog's click listener updates.
     */
    private class CheckableTopicAdapter(
            private val listView: ListView,
            private val initialState: Map<String, Boolean>,
            private val topicKeys: Array<String>,
            activity: FlipboardActivity,
            topics: Array<String>
    ) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, topics) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A key missing from the map counts as unchecked.
            listView.setItemChecked(position, initialState[topicKeys[position]] ?: false)
            return super.getView(position, convertView, parent)
        }
    }

    /**
     * Maps the spinner position back through BoardRanking.entries, the same list the spinner's
     * adapter was built from.
     */
    private class BoardRankingSpinnerListener(
            private val onRankingSelected: (BoardRanking) -> Unit
    ) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            onRankingSelected(BoardRanking.entries[position])
        }

        /**
         * When nothing is selected, the last chosen ranking stays as it was.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Shows a toast when a URL could not be shortened.
     */
    private inner class ShortenUrlErrorConsumer : Consumer<Throwable> {

        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            showShortenError(throwable)
        }

        /**
         * The throwable is ignored, and every failure shows the same toast.
         */
        private fun showShortenError(@Suppress("UNUSED_PARAMETER") ex: Throwable) {
            ViewUtils.showToast(flipboardActivity, R.string.compose_url_shorten_error)
        }
    }
}
