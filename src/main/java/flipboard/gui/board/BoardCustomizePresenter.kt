package flipboard.gui.board

import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.flipboard.bottomsheet.BottomSheetLayout
import ads.reporting.TopicPickerGroup
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.io.IoEvent
import flipboard.model.BoardRanking
import flipboard.model.Image
import flipboard.model.SearchResultCategory
import flipboard.model.SearchResultItem
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import java.util.concurrent.TimeUnit
import util.RxUtils
import ui.ViewUtils

/**
 * Presents the board customization sheet for a [Section].
 */
class BoardCustomizePresenter private constructor(
    val activity: FlipboardActivity,
    val view: BoardCustomizeView,
    private val topicPicker: TopicPickerCloud,
    private val rootRemoteId: String,
    private val section: Section,
    private val topicTitle: String?,
    private val navMethod: UsageEvent.MethodEventData,
    private val navFrom: String
) {

    /**
     * Grows as groups arrive: each group's preselected topics are added by set union, so a topic
     * that appears in several groups is counted once.
     */
    var initialTopics: Set<TopicInfo> = emptySet()
    private var loadDisposable: qb.c_2? = null
    /**
     * Passed to onDismiss when the sheet closes. Nothing shown here sets it to true, so callers
     * receive false unless other code sets it.
     */
    private var isResultHandled = false
    /**
     * Stays false unless a save succeeds, and in that case dismissing the sheet logs a cancel tap.
     */
    private var isSaveSucceeded = false

    // True when the customize response holds exactly one group; its title is then not used
    private var hasSingleGroup = false

    /**
     * Called only from the dismiss listener. It records where the sheet was opened from and how,
     * along with the section.
     */
    private fun logCancelUsage() {
        FlipboardManager.instance.usageForEvent(UsageEvent.EventAction.tap) {
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.nav_method, navMethod)
            set(UsageEvent.CommonEventData.section, section)
        }
    }

    private fun formatTopicHashtag(): String? {
        return topicTitle
    }

    /**
     * The section being customized is filtered out, so it is never suggested to itself. This
     * relies on Section equality.
     */
    private fun showMagazineSuggestions(magazineSuggestions: List<Section>) {
        topicPicker.addTopicPickerGroup(
                TopicPickerGroup(
                        activity.getString(R.string.customize_feed_popular_magazines_header),
                        null,
                        false,
                        false,
                        magazineSuggestions
                                .filter { it != section }
                                .map { TopicInfo(it) }
                                .toList())
        )
    }

    private inner class CustomizeBoardGroupsMapper : sb.f_2<CustomizeBoardResponse, pb.o_2<TopicGroup>> {

        @Throws(Exception::class)
        override fun apply(customizeBoardResponse: CustomizeBoardResponse): pb.o_2<TopicGroup> {
            // Set before the groups are returned, so the consumer already has the flag when it
            // titles each group. An empty response leaves it false.
            hasSingleGroup = customizeBoardResponse.groups.size == 1
            return pb.l_2.W(customizeBoardResponse.groups)
        }
    }

    private inner class TopicGroupConsumer : sb.e_2<TopicGroup> {

        @Throws(Exception::class)
        override fun accept(topicGroup: TopicGroup) {
            // With a single group, every group gets this default title. With several groups, a
            // group's own title replaces it unless that title is null.
            var title = view.context.getString(R.string.what_else_do_you_like_about_title, formatTopicHashtag())
            if (!hasSingleGroup) {
                val groupTitle = topicGroup.title
                if (groupTitle != null) {
                    title = groupTitle
                }
            }
            // The root section is dropped from the choices so a board cannot offer itself as a
            // topic.
            topicPicker.addTopicPickerGroup(TopicPickerGroup(
                    title,
                    null,
                    false,
                    false,
                    topicGroup.subsections.asSequence()
                            .filter { it.remoteid != rootRemoteId }
                            .toList()))
            // Preselected topics are marked selected and added to initialTopics, so they count as
            // part of the starting state.
            if (section.isTopicPreselectEnabled) {
                val preselectedTopics = topicGroup.subsections.filter { it.preselect }
                for (topic in preselectedTopics) {
                    topic.isSelected = true
                }
                initialTopics = initialTopics + preselectedTopics
                // Refreshes only after every preselected topic has been flagged, so one refresh
                // covers them all.
                topicPicker.updateSelectedTopics()
            }
        }
    }

    private inner class TopicSearchResultConsumer : sb.e_2<List<TopicInfo>> {

        @Throws(Exception::class)
        override fun accept(searchResults: List<TopicInfo>) {
            topicSearchResults(searchResults)
        }

        private fun topicSearchResults(searchResults: List<TopicInfo>) {
            // Posting runs the update on the view's UI thread, so this consumer can be called from
            // any thread.
            view.post {
                // The magazines tab label is null when magazine search is disabled for the
                // section.
                topicPicker.showSearchResults(
                        searchResults,
                        activity.getString(R.string.search_topics_tab),
                        if (section.isMagazineSearchEnabled) activity.getString(R.string.search_magazines_tab) else null)
            }
        }
    }

    /**
     * The throwable is ignored, and every error maps to the same result, so a failed load never
     * reaches the subscriber as an error.
     */
    private object EmptyTopicsOnSectionErrorFallback : sb.f_2<Throwable, pb.o_2<List<TopicInfo>>> {
        @Throws(Exception::class)
        override fun apply(throwable: Throwable): pb.o_2<List<TopicInfo>> {
            return pb.l_2.I()
        }
    }

    private class CheckableTopicAdapter(
            private val listView: ListView,
            private val initialState: Map<String, Boolean>,
            private val topicKeys: Array<String>,
            activity: FlipboardActivity,
            topics: Array<String>
    ) : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, topics) {

        /**
         * A row's checked state is reapplied from initialState each time the row is bound. A key
         * missing from the map counts as unchecked, and topicKeys must match topics in length and
         * order.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            listView.setItemChecked(position, initialState[topicKeys[position]] ?: false)
            return super.getView(position, convertView, parent)
        }
    }

    private class BoardRankingSpinnerListener(
            private val onRankingSelected: (BoardRanking) -> Unit
    ) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Position indexes BoardRanking.entries directly, so the spinner items must follow
            // enum declaration order. A position past the last entry throws
            // IndexOutOfBoundsException.
            onRankingSelected(BoardRanking.entries[position])
        }

        /**
         * The last chosen ranking is kept, because no callback fires here.
         */
        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * Shows a toast when a URL could not be shortened.
     */
    private inner class ShortenUrlErrorConsumer : sb.e_2<Throwable> {

        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            showShortenError(throwable)
        }

        private fun showShortenError(@Suppress("UNUSED_PARAMETER") ex: Throwable) {
            ViewUtils.showToast(activity, R.string.compose_url_shorten_error)
        }
    }

    companion object {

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

            // Suggestions are added only when the list is non-empty, so no empty header appears.
            if (!sections.isNullOrEmpty()) {
                presenter.showMagazineSuggestions(sections)
            }
        }

        fun show(
                activity: FlipboardActivity,
                section: Section,
                navMethod: UsageEvent.MethodEventData,
                navFrom: String,
                initialPage: Int = 0,
                initialScrollPosition: Int = 0,
                onDismiss: (Boolean) -> Unit
        ): BoardCustomizePresenter {
            val view = BoardCustomizeView(activity, initialPage, initialScrollPosition)
            // rootRemoteId is the section's own remote id. Every topic list filters it out.
            val presenter = BoardCustomizePresenter(
                activity,
                view,
                view.topicPickerCloud,
                section.remoteId,
                section,
                section.title,
                navMethod,
                navFrom
            )
            val sheetLayout = activity.bottomSheetLayout
            activity.showBottomSheet(
                view,
                HeaderViewTransformer(view.headerView),
                BoardSheetDismissListener(onDismiss, presenter, sheetLayout)
            )
            return presenter
        }

        // Keeps the header view attached to the top edge of the sheet while it moves
        private class HeaderViewTransformer(private val headerView: View) : U4.a_2() {

            override fun b(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View?) {
                // Example: with a translation of 800 and a header height of 120, y is 680, so the
                // header's bottom edge sits on the sheet's top edge.
                headerView.y = translation - headerView.height
            }
        }

        private class BoardSheetDismissListener(
                private val onDismiss: (Boolean) -> Unit,
                private val presenter: BoardCustomizePresenter,
                private val layout: BottomSheetLayout
        ) : U4.b_2 {

            override fun a(bottomSheetLayout: BottomSheetLayout) {
                // The caller hears the result first. The layout is reset and the pending load
                // disposed before the usage event is logged.
                onDismiss(presenter.isResultHandled)
                ViewUtils.reset(layout)
                presenter.loadDisposable?.dispose()

                if (!presenter.isSaveSucceeded) {
                    presenter.logCancelUsage()
                }

                bottomSheetLayout.D(this)
            }
        }

        internal class SearchCategoryToTopicsMapper(private val presenter: BoardCustomizePresenter) : sb.f_2<List<SearchResultCategory>, List<TopicInfo>> {
            @Throws(Exception::class)
            override fun apply(response: List<SearchResultCategory>): List<TopicInfo> {
                return toTopicInfos(response)
            }

            private fun toTopicInfos(response: List<SearchResultCategory>): List<TopicInfo> {
                val results = response.flatMap {
                    // The cap is applied per category. The topic category uses the topic display
                    // count and every other category uses the magazine count. With a count of 3,
                    // at most 3 items survive after the root is removed.
                    val max = if (it.category == SearchResultItem.FEED_TYPE_TOPIC) AppSettings.getConfig().getForYouSearchTopicDisplayCount() else AppSettings.getConfig().getForYouSearchMagazineDisplayCount()
                    it.searchResultItems.asSequence()
                        .filter { item ->
                            item.remoteid != presenter.rootRemoteId
                        }
                        .map { item ->
                            TopicInfo().apply {
                                feedType = item.feedType
                                // The cast throws if remoteid is null or not a String.
                                remoteid = item.remoteid as String
                                title = item.title
                                author = item.magazineAuthor
                                // The image carries only the URL.
                                tileImage = Image(null, item.imageURL)
                            }
                        }
                        .take(max)
                        .toList()
                }

                return results
            }
        }

        internal class SectionSearchToTopicsMapper(private val presenter: BoardCustomizePresenter) : sb.f_2<SectionSearchResponse, List<TopicInfo>> {
            @Throws(Exception::class)
            override fun apply(response: SectionSearchResponse): List<TopicInfo> {
                return toTopicInfos(response)
            }

            private fun toTopicInfos(response: SectionSearchResponse): List<TopicInfo> {
                val results = response.searchResultItems.asSequence()
                    .filter { it.remoteid != presenter.rootRemoteId }
                    .map {
                        TopicInfo().apply {
                            // Every result is typed "topic" regardless of the item, and no display
                            // cap applies here.
                            feedType = "topic"
                            remoteid = it.remoteid as String
                            title = it.title
                        }
                    }
                    .toList()
                return results
            }
        }

        private object EmptyTopicsOnErrorFallback : sb.f_2<Throwable, pb.o_2<List<TopicInfo>>> {
            @Throws(Exception::class)
            override fun apply(throwable: Throwable): pb.o_2<List<TopicInfo>> {
                return pb.l_2.I()
            }
        }

        private object ErrorLoggingConsumer : sb.e_2<Throwable> {
            @Throws(Exception::class)
            override fun accept(error: Throwable) {
                Logger.getDefault().error(error)
            }
        }

        private class ObservableForwardingMapper(private val observable: pb.l_2<Unit>) : sb.f_2<IoEvent, pb.o_2<Unit>> {
            @Throws(Exception::class)
            override fun apply(it: IoEvent): pb.o_2<Unit> {
                return observable
            }
        }

        // Starts a pending user sync and waits up to five seconds for it to leave the started state
        private object SyncCompletionMapper : sb.f_2<Any, pb.o_2<User.SyncState>> {
            @Throws(Exception::class)
            override fun apply(it: Any): pb.o_2<User.SyncState> {
                val user = FlipboardManager.instance.currentUser
                // A sync starts only when one is pending. Otherwise SYNC_NOT_REQUIRED is returned
                // at once.
                val syncResult: pb.h_2<User.SyncState> = if (user.pendingSync != null) {
                    user.sync(null, 0L)
                    val syncStates = user.syncStateEvents.events().L { state -> state != User.SyncState.SYNC_STARTED }
                    RxUtils.observeOnMain(RxUtils.subscribeOnIo(syncStates)).M().k(5L, TimeUnit.SECONDS)
                } else {
                    pb.h_2.e(User.SyncState.SYNC_NOT_REQUIRED)
                }
                return syncResult.o()
            }
        }
    }
}
