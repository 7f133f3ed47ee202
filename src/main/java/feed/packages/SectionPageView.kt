/*
 * Builds and runs a vertically scrolling feed page for one section. It lays out an optional action
 * bar above a pull-to-refresh list, fills the list's adapter from the section's load-state events,
 * and places ads as the user scrolls down. The constructor works out the height left for content,
 * builds the view tree (inside a centred letterbox frame on tablets) and connects the action bar
 * buttons to private click handlers. onCreate must run before any rows appear: it subscribes to
 * section, user, app-lifecycle and consent streams, then either starts a feed update or replays
 * cached events and scrolls back to a saved item. restoredPosition is shared by the scroll
 * listener, ad fetching and ad release, and onDestroy releases the ads tracked up to it.
 */
package feed.packages

import ads.PageViewSessionInfo
import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ads.reporting.SectionFeedPresenter
import reporting.ReportingHelper
import ads.reporting.BrandSafetyTargetingKeys
import ads.reporting.shareMagazine
import gallenex.ui.GalleNexScreen
import com.flipboard.data.models.ValidSectionLink
import ads.BriefingLauncher
import ads.CrashReporter
import ads.SectionStore
import ads.SectionActionHandler
import ads.showSnackbar
import ads.getActivity
import app.compose.flip.ItemFlipCompose
import app.consent.ConsentManager
import experiments.Experiments
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FloaterController
import flipboard.gui.HeaderSpaceDecoration
import flipboard.gui.OverflowMenu
import flipboard.gui.RecyclerViews
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.gui.section.SectionNavParams
import flipboard.gui.section.FeedbackActionHandler
import flipboard.gui.section.FlipInfo
import flipboard.gui.section.SectionItemOpener
import flipboard.gui.section.SectionActions
import flipboard.gui.section.tryRemoveSelfFromContributors
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.ShareInfo
import flipboard.gui.section.SimilarArticleHandler
import flipboard.gui.section.SubsectionPicker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdMetricsReporter
import flipboard.service.AppManager
import flipboard.service.CacheEntries
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.SectionErrorHandler
import flipboard.service.SectionUpdateEvent
import flipboard.service.SectionActions as FeedActions
import flipboard.service.User
import flipboard.space.TopicSpaceController
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.UserActions
import lifecycle.LifecycleBinder
import rxutil.SimpleDisposableObserver
import ui.ViewUtils
import usage.UsageEvents
import util.AppLifecycle
import utils.DisplayUtils
import util.RxUtils
import java.util.TreeMap

/**
 * Passes section, model and navFrom to SectionFeedPresenter, which supplies the section, model,
 * navFrom, isActive and disposables members used throughout. Parameters not marked val
 * (subsectionsBarState, navFromSection, navFromItem, hideActionBar) are read only during
 * construction.
 */
class SectionPageView(
    private val activity: FlipboardActivity,
    model: SectionStore,
    section: Section,
    navFrom: String,
    private val showReadMoreOnFlipboardButton: Boolean,
    private val isInHomeCarousel: Boolean,
    private val headerHeight: Int = 0,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
    private val parentSection: Section? = null,
    private val subsections: List<ValidSectionLink>? = null,
    subsectionsBarState: TopicSpaceController.ParcelableHolder? = null,
    navFromSection: Section? = null,
    navFromItem: FeedItem? = null,
    hideActionBar: Boolean = false
) : SectionFeedPresenter(
    section,
    model,
    navFrom
) {
    /**
     * Read once from DisplayUtils at construction and handed to the adapter.
     */
    private val topInset: Int
    /**
     * Pixel height left for the list. In the home carousel: a 2000px screen minus a 100px title
     * bar, a 0px header and a 150px bottom nav gives 1750. Otherwise: 2000 minus a 120px action
     * bar and a 60px header gives 1820.
     */
    private val contentHeight: Int
    /**
     * The same instance is set on the RecyclerView, given to the adapter, and queried for visible
     * positions by the scroll listener, ad placement and similar-article insertion.
     */
    override val layoutManager: LinearLayoutManager
    /**
     * Given to the adapter and also returned from createScrollState, so both share one tracker.
     */
    private val sectionViewUsageTracker: SectionViewUsageTracker
    /**
     * Supplies the RecyclerView, the SwipeRefreshLayout and the floatingViewCoordinator used by ad
     * code, and reports header offset changes.
     */
    private val recyclerWrapper: ActivePageRecyclerViewWrapper
    /**
     * Null in the home carousel or when hideActionBar is set. Every use is null-safe except the
     * title fade, which is only registered when the bar exists.
     */
    @SuppressLint("InflateParams")
    private val actionBar: FeedActionBar?
    private val contentLayout: LinearLayout
    /**
     * Returned as contentView. It is contentLayout itself on phones and a letterbox FrameLayout
     * around it on tablets.
     */
    val rootView: View
    /**
     * Last list position already scanned for ads, with -1 meaning none yet. It is set from the
     * first layout, advanced by downward scrolling, reset on a fresh load, and passed to ad fetch,
     * placement, release and brand-safety lookups.
     */
    private var restoredPosition: Int
    /**
     * Handles item and section actions. Muted-source changes flow back through
     * notifyMutedSourcesChanged, and similar articles through tryInsertSimilarArticle.
     */
    private val actionHandler: SectionActionHandler
    /**
     * Its itemsCopy is the source for every ad index lookup in this class, so those indices are
     * adapter positions.
     */
    private val adapter: SectionFeedAdapter
    override val recyclerView: RecyclerView
    private val swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Receives getPlacedAds and tryToPlaceAd as function references, so it can read the current ad
     * slots and ask this page to place a fetched ad.
     */
    private val adManager = AdMetricsReporter(
        activity = activity,
        isTablet = false,
        pageViewSessionInfo = PageViewSessionInfo(),
        placedAds = ::getPlacedAds,
        tryToPlaceAd = ::tryToPlaceAd
    )
    /**
     * Read once from section.nglFeedConfig at construction and passed to the adapter.
     */
    private val feedConfig = section.nglFeedConfig
    private val adPlacer = AdPlacer(
        context = activity,
        adManager = adManager
    )
    /**
     * Set when loadAd defers a fetch. The consent-state subscription in onCreate clears it and
     * calls loadAd again.
     */
    private var adConsentPending = false
    /**
     * Number of content items counted since the last ad seen in a scrolled range. It is reset on a
     * fresh load and whenever an ad appears in range, and is passed to fetchAd.
     */
    private var insertedItemCount = 0
    /**
     * Stays false until the first LoadStarted. While false, ItemAdded only shows the spinner and
     * LoadFinished adds all section.items at once. Afterwards, items are appended one by one.
     */
    private var hasLoadedItems = false

    init {
        topInset = DisplayUtils.getTopInset()
        contentHeight = if (isInHomeCarousel) {
            val titleBarHeight =
                activity.resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)
            val bottomNavHeight = activity.resources.getDimensionPixelSize(R.dimen.bottom_nav_height)
            DisplayUtils.getScreenHeight(activity) - titleBarHeight - headerHeight - bottomNavHeight
        } else {
            val actionBarHeight =
                activity.resources.getDimensionPixelSize(R.dimen.package_action_bar_height)
            DisplayUtils.getScreenHeight(activity) - actionBarHeight - headerHeight
        }
        layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // Locals holding the computed values that are passed to the adapter constructor below.
        val currentContentHeight = contentHeight
        val currentTopInset = topInset
        // Always carousel style. The curated flag follows isInHomeCarousel.
        sectionViewUsageTracker = SectionViewUsageTracker(
            isCarouselStyle = true,
            isCuratedItem = isInHomeCarousel,
            parentSection = parentSection,
            navFromSection = navFromSection,
            navFromItem = navFromItem
        )

        recyclerWrapper = ActivePageRecyclerViewWrapper(activity)

        // Action bar
        actionBar = if (isInHomeCarousel || hideActionBar) {
            null
        } else {
            // Each button calls a private handler that receives the bar (and this page where
            // needed). bindSection fills the title and buttons from the section, its parent and
            // the subsections, and runs again on SectionChanged.
            FeedActionBar(activity).also { actionBar ->
                actionBar.backButton.setOnClickListener { onBackClicked(model, actionBar, it) }
                actionBar.flipboardButton.setOnClickListener { onFlipboardButtonClicked(actionBar, it) }
                actionBar.sectionTitleView.setOnClickListener { onSectionTitleClicked(this, actionBar, section, it)}
                actionBar.shareButton.setOnClickListener { onShareClicked(this, it) }
                actionBar.flipButton.setOnClickListener { onFlipClicked(this, it) }
                actionBar.flipComposeButton.setOnClickListener { onFlipComposeClicked(section, actionBar, it) }
                actionBar.personalizeButton.setOnClickListener { onPersonalizeClicked(this, section, actionBar, it) }
                actionBar.setNavFrom("layout")
                actionBar.bindSection(section, parentSection, subsections, showReadMoreOnFlipboardButton)
                actionBar.overflowButton.setOnClickListener { anchor -> onOverflowClicked(actionBar, section, this, anchor)}
            }
        }

        // layout
        contentLayout = LinearLayout(activity).apply {
            // The background comes from the theme's backgroundDefault attribute of the hosting
            // activity.
            setBackgroundColor(ViewUtils.getThemeColor(getActivity(this), R.attr.backgroundDefault))
            orientation = LinearLayout.VERTICAL
            // The bar gets a fixed package_action_bar_height. The header-visibility callback is
            // registered only inside this let block, so onHeaderVisibilityChanged never runs
            // without an action bar.
            actionBar?.let {
                addView(
                    it,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getActivity(this).resources.getDimensionPixelSize(R.dimen.package_action_bar_height)
                )
                recyclerWrapper.onHeaderViewVisibilityChange = { recyclerWrapper ->
                    onHeaderVisibilityChanged(this@SectionPageView, recyclerWrapper)

                }
            }
            // The list fills the remaining space. In the home carousel its top margin equals the
            // title bar height that was also subtracted from contentHeight.
            addView(
                recyclerWrapper,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).apply {
                    topMargin = if (isInHomeCarousel) {
                        resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)
                    } else {
                        0
                    }
                }
            )
        }

        // On tablets the content is limited to package_max_width and centred on a
        // letterbox-coloured frame. Phones use contentLayout directly.
        rootView = if (AppManager.instance.isTablet) {
            FrameLayout(activity).apply {
                setBackgroundColor(ViewUtils.getThemeColor(getActivity(this), R.attr.packageLetterboxBackground))
                addView(
                    contentLayout,
                    FrameLayout.LayoutParams(
                        getActivity(this).resources.getDimensionPixelSize(R.dimen.package_max_width),
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                    )
                )
            }
        } else {
            contentLayout
        }

        // Assigned before the RecyclerView block below, which only records a position while this
        // is still -1.
        restoredPosition = -1

        // The lambda restores hidden rows when muted sources change. The SimilarArticleHandler
        // inserts a suggested article just after the last visible row.
        actionHandler = SectionActionHandler(
            activity, parentSection, section, onUserSelectedSubsection, model, navFromItem, {
                notifyMutedSourcesChanged()
            }, "layout",
            SimilarArticleHandler(
                section
            ) { feedItem ->
                tryInsertSimilarArticle(feedItem)
            }
        )
        // Receives the layout manager, ad manager, ad placer, action handler, usage tracker and
        // the inset and height computed above.
        adapter = SectionFeedAdapter(
            activity, layoutManager, adManager, section, parentSection, subsections, subsectionsBarState, actionHandler,
            adPlacer, feedConfig, isInHomeCarousel, currentTopInset, currentContentHeight, sectionViewUsageTracker
        )
        // Header space and the adapter's dividers are added as item decorations. The adapter
        // itself decides which view types allow swiping.
        recyclerView = recyclerWrapper.recyclerView.apply {
            layoutManager = this@SectionPageView.layoutManager
            adapter = this@SectionPageView.adapter
            addItemDecoration(HeaderSpaceDecoration(1, headerHeight))
            addItemDecoration(this@SectionPageView.adapter.getDividerDecoration())
            // Swipe support is attached only when the swipeToDismiss experiment is on. Whether a
            // row can be swiped depends on its view type, via canSwipeItem.
            if (Experiments.swipeToDismiss.isEnabled()) {
                ItemSwipeHelper {
                    canSwipeItem(this@SectionPageView, it)
                }.attachToRecyclerView(this)
            }

            // If the list is already laid out, the last visible position is recorded now.
            // Otherwise a one-shot layout listener removes itself and records it after the first
            // layout. Either way the value is kept only while restoredPosition is still -1.
            if (isLaidOut && !isLayoutRequested) {
                if (restoredPosition == -1) {
                    restoredPosition = this@SectionPageView.layoutManager.findLastVisibleItemPosition()
                }
            } else {
                addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(
                        v: View,
                        left: Int,
                        top: Int,
                        right: Int,
                        bottom: Int,
                        oldLeft: Int,
                        oldTop: Int,
                        oldRight: Int,
                        oldBottom: Int
                    ) {
                        v.removeOnLayoutChangeListener(this)
                        if (restoredPosition == -1) {
                            restoredPosition = this@SectionPageView.layoutManager.findLastVisibleItemPosition()
                        }
                    }
                })
            }
        }
        // Non-refreshable sections cannot be pulled to refresh. The listener is still installed,
        // but the disabled layout does not trigger it.
        swipeRefreshLayout = recyclerWrapper.swipeRefreshLayout
        if (!section.isRefreshable) {
            swipeRefreshLayout.isEnabled = false
        }
        swipeRefreshLayout.apply {
            setColorSchemeResources(R.color.brand_red)
            setOnRefreshListener {
                refreshSection(section)
            }
            // The spinner moves from headerHeight to headerHeight plus the pull-to-refresh offset.
            // For example, a 200px header with a 64px offset gives 200 to 264.
            val defaultSpinnerOffset = headerHeight
            val resources = getActivity(this).resources
            val startContentPx = resources.getDimensionPixelSize(R.dimen.home_carousel_pull_to_refresh_offset)
            setProgressViewOffset(false, defaultSpinnerOffset, startContentPx + defaultSpinnerOffset)
        }
    }

    /**
     * Collects the FeedItems behind the given package items and writes them to the persistent
     * cache. Callers pass adapter.getItemsInRange(5) after loads, on activation and when scrolling
     * settles.
     */
    private fun cacheItems(listOfItems: List<PackageItem>) {
        val cacheItems = listOfItems.collectFeedItems()
        val writeToPersistentCache = CacheEntries.toCacheMap(cacheItems, false, section.isCacheable())
        AppManager.instance.persistentCache.store(writeToPersistentCache)
    }

    /**
     * Returns the ad's index among only the ad-like rows (gateway, ad and franchise carousel
     * items), not its adapter position. For rows [story, adA, story, gateway, adB], adB gives 2.
     * List.indexOf returns -1 if the ad is absent.
     */
    private fun indexOfAd(packageAdItem: AbstractAdItem<*>): Int {
        val adItems =
            mutableListOf<PackageItem>().apply {
                adapter.itemsCopy.forEach { item ->
                    if (item is GatewayItem<*> || item is AbstractAdItem<*> || item is FranchiseCarouselItem) {
                       this.add(item)
                   }
                }
            }
        return adItems.indexOf(packageAdItem)
    }

    /**
     * Passed to fetchAd as a function reference, so restoredPosition is read when the ad manager
     * calls it, not when fetchAd is invoked.
     */
    private fun getBrandSafetyTargetingKeys(): BrandSafetyTargetingKeys? = adapter.buildBrandSafetyData(restoredPosition)

    /**
     * Also passed to fetchAd as a function reference and evaluated against restoredPosition at
     * call time.
     */
    private fun getNeighboringUrls(): List<String> = adapter.getSourceUrls(restoredPosition)

    /**
     * Finds the ad row whose adHolder equals the given holder. Kotlin's first throws
     * NoSuchElementException if no row matches.
     */
    private fun findAdItem(adHolder: AdMetricsReporter.AdSlotHolder): AbstractAdItem<*> {
        return adapter.itemsCopy
            .mapNotNull { item -> if (item is AbstractAdItem<*>) item else null }
            .first { packageAdItem ->
                packageAdItem.adHolder == adHolder
            }
    }
    /**
     * Maps each adapter index to its ad holder, sorted by index because a TreeMap is used. Rows
     * with no ad or a null holder are skipped. Rows [story, ad(h1), story, ad(h2)] give {1=h1,
     * 3=h2}.
     */
    private fun getPlacedAds(): TreeMap<Int, AdMetricsReporter.AdSlotHolder> {
        val itemList = adapter.itemsCopy
        val results = TreeMap<Int, AdMetricsReporter.AdSlotHolder>()
        itemList.forEachIndexed { index, item ->
           ( item as? AbstractAdItem<*>)?.adHolder?.let { adHolder ->
                results[index] = adHolder
            }
        }
        return results
    }

    /**
     * Called from both the live state stream and the cached-event replay in onCreate, so every
     * branch must tolerate either source.
     */
    private fun handleSectionEvent(event: Section.SectionLoadState) {
        when (event) {
            is Section.SectionLoadState.LoadFinished -> {
                swipeRefreshLayout.isRefreshing = false
                // If no LoadStarted was seen, nothing was appended through ItemAdded, so every
                // section item is added here. Items that fail toValidItem are dropped.
                if (!hasLoadedItems) {
                    section.items.forEach { feedItem ->
                        feedItem.toValidItem()?.let { item ->
                            adapter.addItemFromFeed(item)
                        }
                    }
                }
                (section.items.lastOrNull())?.toValidItem()?.let { validItem ->
                    // If the last item is preselected, open it full screen
                    if (validItem.legacyItem.preselected && !model.openedPreselectedItem()) {
                        // The flag is set before opening, so the preselected last item opens full
                        // screen at most once for this model.
                        model.setOpenedPreselectedItem(true)

                        SectionItemOpener.openItem(
                            item = validItem,
                            section = section,
                            activity = activity,
                            wasPreselected = true,
                            viewToAnimateFrom = null,
                            navFrom = navFrom
                        )
                        // Removes the transition animation of the item screen just started.
                        activity.overridePendingTransition(0, 0)

                        if (section.items.size == 1 && section.isItemRequest()) {
                            // Only the requested item was loaded, so close this view
                            activity.finish()
                        }
                    }
                }
                // Once the section reports eof, the adapter is told that no more items will be
                // added.
                if (section.eof) {
                    adapter.finishAddingItems()
                }

                // Usage tracking runs only while this page is active. handleActive does the same
                // when the page later becomes active.
                if (isActive) {
                    updateAdapterItems(adapter.getContentItems())
                }
                cacheItems(adapter.getItemsInRange(5))
            }
            is Section.SectionLoadState.Unchanged -> {
                //no-op
            }
            is Section.SectionLoadState.LoadFailed -> {
                // Only the spinner is stopped. The rows already present are kept.
                swipeRefreshLayout.isRefreshing = false
            }
            is Section.SectionLoadState.LoadStarted -> {
                // For a fresh (not load-more) load, ads are released up to the old
                // restoredPosition before it is reset to -1, because release reads that position.
                // The adapter, inserted count, floating views and ad manager are then cleared so
                // ad tracking starts over.
                hasLoadedItems = true
                if (!event.isLoadMore()) {
                    adapter.reset()
                    adManager.release(restoredPosition)
                    restoredPosition = -1
                    insertedItemCount = 0
                    recyclerWrapper.floatingViewCoordinator.removeAll()
                    adManager.reset()
                }

            }
            is Section.SectionLoadState.SectionChanged -> {
                // Magazines are marked stale on change. The action bar is rebound, so a new title
                // or button state shows.
                if (section.isMagazine()) {
                    section.markStale()
                }
                actionBar?.bindSection(section, parentSection, subsections, showReadMoreOnFlipboardButton)
            }
            is Section.SectionLoadState.ItemAdded -> {
                // Before any LoadStarted, the item is not added here; only the spinner is shown.
                // Such items are picked up by the bulk add on LoadFinished.
                if (hasLoadedItems) {
                    event.getItem().toValidItem()?.let { item ->
                        adapter.addItemFromFeed(item)
                    }
                } else {
                    swipeRefreshLayout.isRefreshing = true
                }
            }
            is Section.SectionLoadState.LoadError -> {
                // Error display is delegated, passing the service, remote id, error and whether
                // the page sits in the home carousel.
                SectionErrorHandler.handleError(activity, section.service, section.remoteId, event.getError(), isInHomeCarousel)
            }
            else -> {}
        }
    }

    /**
     * Forwards the items to the model's saved usage state for this section. Nothing happens if the
     * model has no entry.
     */
    private fun updateAdapterItems(
        items: List<PackageItem>
    ) {
        model.sectionViews[section]?.trackItems(items, section, navFrom)
    }

    /**
     * Called by actionHandler's callback and on UNMUTED_SOURCE user events, so rows hidden for a
     * source can return.
     */
    private fun notifyMutedSourcesChanged() {
        adapter.restoreHiddenItems()
    }

    /**
     * With isBoxerApp set, it opens a briefing, applies a stack-pop animation and finishes.
     * Otherwise it navigates up with an up intent tagged "single_item_back".
     */
    private fun navigateBack(actionBar: FeedActionBar) {
        if (AppManager.instance.isBoxerApp) {
            val context = actionBar.context
            BriefingLauncher.openBriefing(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            (getActivity(actionBar))
                .overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end)
            (getActivity(actionBar)).finish()
        } else {
            val intent = (getActivity(actionBar)).createUpIntent("single_item_back")
            (getActivity(actionBar)).navigateUp(intent)
        }
    }

    /**
     * A compose usage event is submitted before the compose screen starts.
     */
    private fun onFlipComposeClicked(
        section: Section,
        actionBar: FeedActionBar,
        it: View
    ) {
        UsageEvents.createComposeEvent(section, null, "flip_compose").submit()
        actionBar.context.startActivity(
            ItemFlipCompose.intentFromSection(actionBar.context, section, "layout_nav_bar")
        )
    }

    /**
     * The customize sheet is shown for the parent section when there is one, otherwise for this
     * section. Its callback logs the value it returns through ReportingHelper.
     */
    private fun onPersonalizeClicked(
        curatedPackageView: SectionPageView,
        section: Section,
        actionBar: FeedActionBar,
        it: View
    ) {
        val sectionForHeader = curatedPackageView.parentSection ?: section
        BoardCustomizePresenter.show(
            getActivity(actionBar),
            sectionForHeader,
            UsageEvent.MethodEventData.personalize,
            "layout_nav_bar"
        ){
            ReportingHelper.logEvent(getActivity(actionBar), sectionForHeader, "layout_nav_bar", it)
        }
    }

    /**
     * Builds the overflow menu item by item. "Back to top" is always present, flipping requires an
     * unrestricted section, and sharing is offered only for curated packages, profiles and topics.
     */
    private fun onOverflowClicked(
        actionBar: FeedActionBar,
        section: Section,
        curatedPackageView: SectionPageView,
        anchor: View
    ) {
        val popupMenu = OverflowMenu(getActivity(actionBar), anchor).apply {

            addItemWithId(R.string.back_to_top) {
                curatedPackageView.returnToTopOfFeed(false)
            }

            if (!section.isRestricted()) {
                addItemWithId(R.string.action_sheet_flip_item_into_magazine) {
                    SectionActions.openFlip(
                        SectionNavParams(getActivity(actionBar), section, "layout"),
                        FlipInfo.SectionInfo(section)
                    )
                }
            }
            if (section.isCuratedPackage() || section.isProfile() || section.isTopic) {
                addItemWithId(R.string.share_button) {
                    SectionActions.performShare(
                        SectionNavParams(getActivity(actionBar), section, "layout_nav_bar"),
                        ShareInfo.SectionShare(section)
                    )
                }
            }

            val isOwner = section.isOwnedBy(AppManager.instance.user)
            if (section.isMagazine() && isOwner) {
                addItemWithId(R.string.invite_button_title) {
                    // The magazine is looked up among the user's magazines by remote id. If none
                    // matches, tapping the item does nothing.
                    val magazine = AppManager.instance.user.magazines.find {
                        it.remoteid == section.remoteId
                    } ?: return@addItemWithId

                    magazine.shareMagazine(getActivity(actionBar), null, "section_item")
                }

                addItemWithId(R.string.edit_magazine_title) {
                    // Uses the same lookup as the invite item. Without a match, the edit screen is
                    // not opened.
                    val magazine = AppManager.instance.user.magazines.find {
                        it.remoteid == section.remoteId
                    } ?: return@addItemWithId
                    getActivity(actionBar).startActivity(GalleNexScreen.buildEditIntent(
                        getActivity(actionBar), section, magazine, UsageEvent.MethodEventData.overflow_menu, "layout"
                    ))
                }
            }

            // Mute, block and flag entries are offered only for non-local sections.
            if (!section.isLocal()) {
                if (section.isProfile()) {
                    section.meta.profileSectionLink?.let { link ->
                        addItemWithId(R.string.show_less_mute_user) {
                            UserActions.muteUser(
                                getActivity(actionBar), link
                            )
                        }
                    }
                    // Shown only when the section has an author user id. The label switches
                    // between block and unblock by the current blocked state and includes the
                    // section title.
                    section.getAuthorUserId()?.let {
                        val blockText = if (section.isBlocked()) {
                            R.string.unblock_user_with_name
                        } else {
                            R.string.block_user_with_name
                        }
                        val text = actionBar.context.getString(blockText, section.title)
                        addItemWithTitle(text) {
                            UserActions.toggleBlockUser(
                                section, getActivity(actionBar)
                            )
                        }
                    }
                }
                // Flagging needs both a flaggable section and an author user id. That id is passed
                // to flagUser together with the author's username.
                if (section.isFlaggable()) {
                    val sessionId =  section.getAuthorUserId()
                    if (sessionId != null) {
                        addItemWithId(R.string.flag_inappropriate) {
                            UserActions.Reporting.flagUser(
                                getActivity(actionBar), sessionId, section.meta.authorUsername, section
                            )
                        }
                    }
                }
            }

            // Offered to contributors who are not the owner, whatever the section type.
            if (!isOwner && AppManager.instance.user.isContributor(section)) {
                addItemWithId(R.string.action_sheet_remove_self_from_contributors) {
                    tryRemoveSelfFromContributors(getActivity(actionBar), section)
                }
            }
        }
        popupMenu.show()
    }

    /**
     * Only pages opened from a push notification go through navigateBack. Every other entry point
     * simply finishes the activity.
     */
    private fun onBackClicked(
        model: SectionStore,
        actionBar: FeedActionBar,
        it: View?
    ) {
        if (navFrom == "push_notification") {
            navigateBack(actionBar)
        } else {
            getActivity(actionBar).finish()
        }

    }

    /**
     * Always takes the navigateBack path, including the isBoxerApp handling.
     */
    private fun onFlipboardButtonClicked(actionBar: FeedActionBar, it: View?) {
        navigateBack(actionBar)
    }

    /**
     * With a parent section, the picker also gets the sibling subsections and the selection
     * callback. Without one, it is built from the section alone.
     */
    private fun onSectionTitleClicked(
        curatedPackageView: SectionPageView,
        actionBar: FeedActionBar,
        section: Section,
        it: View?
    ) {
        if (curatedPackageView.parentSection != null) {
            SubsectionPicker(
                getActivity(actionBar),
                section,
                parentSection = curatedPackageView.parentSection,
                allSubsections = curatedPackageView.subsections,
                onUserSelectedSubsection = curatedPackageView.onUserSelectedSubsection
            ).show()
        } else {
            SubsectionPicker(
                getActivity(actionBar),
                section,
            ).show()
        }
    }

    /**
     * Delegates to actionHandler with the nav-bar origin tag.
     */
    private fun onShareClicked(curatedPackageView: SectionPageView, it: View?) {
        curatedPackageView.actionHandler.showSectionOptions("layout_nav_bar")
    }

    /**
     * Delegates to actionHandler with the nav-bar origin tag.
     */
    private fun onFlipClicked(curatedPackageView: SectionPageView, it: View?) {
        curatedPackageView.actionHandler.openSectionList("layout_nav_bar")
    }

    /**
     * Only runs when an action bar exists, because the callback is registered inside
     * actionBar?.let, which keeps the !! from failing.
     */
    private fun onHeaderVisibilityChanged(curatedPackageView: SectionPageView, recyclerViewOffset: Int) {
         //fade section title upon scrolling
        val offset = recyclerViewOffset.toFloat()
        if (offset <= SCROLL_DISTANCE_FOR_PAGE_TITLE_FADE) {
            // Alpha falls linearly over the first 50 units of offset. An offset of 20 gives
            // (50-20)/50 = 0.6, and 50 gives 0 while the title stays visible.
            val scale = (SCROLL_DISTANCE_FOR_PAGE_TITLE_FADE - offset) / SCROLL_DISTANCE_FOR_PAGE_TITLE_FADE
            curatedPackageView.actionBar!!.sectionTitleView.alpha = scale
            curatedPackageView.actionBar.sectionTitleView.visibility = View.VISIBLE
        } else {
            // Past the fade distance, the title is hidden but still takes up its space.
            curatedPackageView.actionBar!!.sectionTitleView.alpha = 0f
            curatedPackageView.actionBar.sectionTitleView.visibility = View.INVISIBLE
        }
    }

    private fun canSwipeItem(
        curatedPackageView: SectionPageView,
        child: View
    ): Boolean {
        // The row's view type from the layout manager decides whether ItemSwipeHelper may swipe
        // it.
        return SectionFeedAdapter.isSwipeable(curatedPackageView.layoutManager.getItemViewType(child))
    }

    /**
     * Used by pull-to-refresh and by SectionUpdateEvent. It passes true and the section's
     * refreshable flag to updateFeed.
     */
    private fun refreshSection(
        section: Section
    ) {
        FeedActions.updateFeed(section, true, section.isRefreshable)
    }

    /**
     * Inserts just after the last visible row. With row 4 last visible, the item goes in at 5.
     * When nothing is visible the layout manager reports -1, giving position 0, so nothing is
     * inserted.
     */
    private fun tryInsertSimilarArticle(feedItem: FeedItem) {
        feedItem.toValidItem()?.let { validItem ->
            val position = layoutManager.findLastVisibleItemPosition() + 1
            if (position > 0) {
                log.info("Inserting item at $position.")
                adapter.insertItem(validItem, position)
            }
        }
    }

    /**
     * Nothing is fetched until the list has a non-zero size. Sizes are converted to dp, and the
     * top padding excludes the subsection bar height.
     */
    private fun loadAd() {
        val width = recyclerView.width
        val height = recyclerView.height
        if (width > 0 && height > 0) {
            if (ConsentManager.isConsentStatusRetrieved()) {
                val adLog = AdMetricsReporter.log
                if (adLog.isEnabled) {
                    Log.d(
                        if (adLog === Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                        "[${section.title}] Waiting for consent status to fetch ads"
                    )
                }
                // A deferred request is retried by the consent-state subscription in onCreate.
                adConsentPending = true
                return
            }
            // lastVisibleIndex and insertedItemCount come from the scroll bookkeeping in
            // onScrolled. The neighbour and brand-safety providers are read later by the ad
            // manager.
            adManager.fetchAd(
                section = section,
                whiteListImpl = section.remoteId,
                paddingHorizontal = DisplayUtils.pxToDp(width, activity),
                usrPlacedAdsTopPadding = DisplayUtils.pxToDp(height - adapter.getSubsectionBarHeight(), activity),
                lastVisibleIndex = restoredPosition,
                insertedItemCount = insertedItemCount,
                isTablet = AppManager.instance.isTablet,
                floatingViewCoordinator = recyclerWrapper.floatingViewCoordinator,
                neighboringItemIds = ::getNeighboringUrls,
                brandSafetyKeysProvider = ::getBrandSafetyTargetingKeys)
        }
    }

    /**
     * Called by the ad manager. The adapter receives the first visible position, restoredPosition
     * and the floating view coordinator, then the ad manager is told the ad was placed.
     */
    private fun tryToPlaceAd(adHolder: AdMetricsReporter.AdSlotHolder) {
        adapter.placeAd(
            adHolder,
            layoutManager.findFirstVisibleItemPosition(),
            restoredPosition,
            recyclerWrapper.floatingViewCoordinator
        ) {}
        adManager.onAdPlaced(
            adHolder = adHolder,
            section = section,
            floatingViewCoordinator = recyclerWrapper.floatingViewCoordinator
        )
    }

    /**
     * Callbacks for an Ad's load, display (with the view showing it), dismissal and failure.
     */
    interface AdEventListener {

        fun onAdLoaded(ad: Ad)

        fun onAdViewed(ad: Ad, adView: View)

        fun onAdDismissed(ad: Ad)

        fun onAdFailed(ad: Ad)

    }

    /**
     * On activation, the visible content is reported to usage tracking and the nearby items are
     * cached, matching what LoadFinished does while already active.
     */
    public override fun handleActive() {
        super.handleActive()
        updateAdapterItems(adapter.getContentItems())
        cacheItems(adapter.getItemsInRange(5))
    }

    /**
     * The feed items behind the adapter's content rows, recomputed on each read.
     */
    override val items: List<FeedItem> get() = adapter.getContentItems().collectFeedItems()

    /**
     * The similar-article handler, when present, follows this page's active state.
     */
    override fun setActive(active: Boolean, fromActivityLifecycle: Boolean) {
        super.setActive(active, fromActivityLifecycle)

        actionHandler.getSimilarArticleHandler()?.setActive(active)
    }

    override val contentView: View get() = rootView

    /**
     * Sets up the wrapper, then the listeners and subscriptions. It ends by either starting a feed
     * update or replaying cached events.
     */
    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        recyclerWrapper.initialize()
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                // Once scrolling stops on an active page, it caches nearby items and saves the
                // visible item's id under this section (null if none). That id is what onCreate
                // restores later. Scroll-aware view holders are then told that scrolling settled.
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (isActive) {
                            cacheItems(adapter.getItemsInRange(5))
                            val adapterItem = adapter.findVisibleItem()
                            model.savedPositions()[section] = adapterItem?.legacyItem?.id
                            adapterItem?.let { wrapper ->
                                if (log.isEnabled) {
                                    Log.d(
                                        if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                                        "[${section.title}] save position at item: ${wrapper.legacyItem.id} - ${wrapper.legacyItem.title}"
                                    )
                                }
                                RecyclerViews.getViewHolders(recyclerView).forEach { adapter ->
                                    if (adapter is ScrollAwareViewHolder) {
                                        adapter.onScrollSettled()
                                    }
                                }
                            }
                        }
                    }
                }

                // Only downward scrolls that reveal positions past restoredPosition are handled,
                // so each range of positions is scanned for ads once.
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Check for new ad placement.
                    if (dy > 0) {
                        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                        if (lastVisibleItemPosition > restoredPosition) {
                            // The result's keys are treated as list positions and its values as ad
                            // holders.
                            val result = adManager.getAdsInRange(restoredPosition, false, lastVisibleItemPosition, true)
                            result.forEach {
                                val ad = it.value.ad
                                model.sectionViews[section]?.countAd()
                                // "no-ad" entries are tracked as SKIPPED impressions but are still
                                // counted and reported below like other ads.
                                if (ad.ad_type == "no-ad") {
                                    adManager.trackImpression(
                                        it.value.ad,
                                        it.value.ad.impression_tracking_urls,
                                        AdMetricsReporter.MetricType.SKIPPED
                                    )
                                }

                                val adItem = findAdItem(it.value)
                                // The reported image index is the ad's rank among ad-like rows
                                // (indexOfAd). The content index is the ad's position minus one.
                                val correctPlacementIndex = indexOfAd(adItem)
                                val drift = adItem.adDrift

                                ad.placementIndex = correctPlacementIndex
                                ad.sectionId = section.remoteId
                                UsageEvents.submitAdPlacement(
                                    section = section,
                                    imageIndex = correctPlacementIndex,
                                    contentIndex = it.value.ad.position - 1,
                                    contentItem = drift,
                                    surrogate = it.value.ad
                                )
                                if (log.isEnabled) {
                                    Log.d(
                                        if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                                        "Ad placement usage event: Ad ${ad.position - 1} at index $correctPlacementIndex, minPagesBeforeShown: ${ad.min_items_before_shown}, drift: $drift"
                                    )
                                }
                            }

                            // reset inserted item count as needed
                            val latestSubscribedImagePlacement = result.keys.lastOrNull() ?: -1
                            // When an ad is found in range, counting starts again after its key.
                            // Otherwise it continues after restoredPosition.
                            if ( latestSubscribedImagePlacement > -1) {
                                insertedItemCount = 0
                            }

                            // With restoredPosition 5, last visible 9 and an ad at 7, items 8..9
                            // are counted after the reset. With no ad, items 6..9 are added to the
                            // running count. coerceAtMost keeps the start no greater than the end.
                            val startRange = ((maxOf(
                                latestSubscribedImagePlacement,
                                restoredPosition
                            )) + 1).coerceAtMost(lastVisibleItemPosition)
                            val endRange = lastVisibleItemPosition
                            val itemsToCount = adapter.itemsCopy.subList(startRange, endRange + 1)
                            insertedItemCount += itemsToCount.totalCount()

                            // Advanced before loadAd, so the fetch sees the new last visible
                            // index.
                            restoredPosition = lastVisibleItemPosition
                            loadAd()
                        }
                    }
                }
            }
        )

        // On app backgrounding, any pending usage event for this section is submitted. Ads up to
        // restoredPosition are then released and the indices returned are removed from the
        // adapter. The binding follows the RecyclerView's lifetime.
        disposables.add(
            LifecycleBinder.bind(
                AppLifecycle.events()
                    .filter { it is AppLifecycle.LifecycleMessage.BackgroundMessage }
                    .doOnNext { sessionInfoUpdateEvent ->
                        model.sectionViews[section]?.let { savedState ->
                            if (savedState.hasPendingEvent()) {
                                savedState.submit(section, navFrom)
                            }
                        }
                        val staleAds = adManager.release(restoredPosition)
                        adapter.removeIndices(staleAds)
                    },
                recyclerView
            ).subscribe()
        )

        // Flipped items are added to the adapter. A removed section's rows are dropped.
        disposables.add(
            LifecycleBinder.bind(
                RxUtils.observeOnMain(User.globalEvents())
                    .doOnNext {
                        when (it) {
                            is User.ItemFlipped -> {
                                adapter.addFlippedItem(it.sectionId, it.item)
                            }
                            is User.SectionRemoved -> {
                                adapter.removeSectionItems(it.sectionId)
                            }
                            // The section was edited (a magazine renamed): its feed is fetched again, with its new title.
                            is SectionUpdateEvent -> if (section.matchesRemoteId(it.magazineId)) refreshSection(section)
                            else -> {}
                        }
                    },
                contentView
            ).subscribeWith(SimpleDisposableObserver())
        )

        // The user's item events (hide, mute, report from a row's menu) take the item's row, as the
        // flipped pages do; an unmute brings rows back. The page shown gives the feedback.
        disposables.add(
            LifecycleBinder.bind(RxUtils.observeOnMain(AppManager.instance.user.events.events()), contentView)
                .doOnNext { if (it.type == User.UserEventType.UNMUTED_SOURCE) notifyMutedSourcesChanged() else adapter.replaceWithHiddenMessage(R.string.story_hidden_label_title, it.item) }
                .filter { isActive }
                .subscribe(FeedbackActionHandler(contentView, activity, AppManager.instance.user))
        )

        // Only the follow state of the shown section matters, meaning the parent when there is
        // one. Only the action bar's follow and personalize buttons are updated.
        disposables.add(
            LifecycleBinder.bind(
                RxUtils.observeOnMain(
                    User.globalEvents()
                        .filter { it is FollowingChangedEvent }
                        .map { it as FollowingChangedEvent }
                ).doOnNext { followingChangedEvent ->
                    // Refresh the header when the shown section's follow state changes
                    (parentSection ?: section).let {
                        if (it.remoteId == followingChangedEvent.section.remoteId) {
                            actionBar?.updateFollowAndPersonalizeButtons(it)
                        }
                    }
                },
                contentView
            ).subscribeWith(SimpleDisposableObserver())
        )

        // A LoadStarted first drops the saved position, so a fresh load does not later scroll to
        // an old item. Stream errors stop the spinner, show a snackbar and are logged as
        // non-fatal.
        disposables.add(
            LifecycleBinder.bind(
                RxUtils.observeOnMain(section.stateEvents.toObservable())
                    .doOnNext {
                        if (it is Section.SectionLoadState.LoadStarted) {
                            model.savedPositions().remove(section)
                        }
                        handleSectionEvent(event = it)
                    }
                    .doOnError {
                        swipeRefreshLayout.isRefreshing = false
                        showSnackbar(contentView, activity, R.string.something_wrong_error_message, -1)
                        CrashReporter.logNonFatal(it, "Error occurred during NGL feed processing")
                    },
                contentView
            ).subscribeWith(SimpleDisposableObserver())
        )

        //position to restore
        val positionKey = model.savedPositions()[section]
        // With no saved position and a refreshable section, a fresh update starts, and the spinner
        // shows if updateFeed reports loading. Otherwise cached events are replayed.
        if (positionKey == null && section.isRefreshable) {
            val isLoading = FeedActions.updateFeed(
                section,
                true,
                section.isRefreshable)
            swipeRefreshLayout.isRefreshing = isLoading
        } else {
            if (log.isEnabled) {
                Log.d(
                    if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                    "[${section.title}] try restore position at item: $positionKey"
                )
            }
            disposables.add(
                LifecycleBinder.bind(
                    RxUtils.observeOnMain(section.getCachedEvents())
                        .doOnNext {
                            handleSectionEvent(event = it)
                            // After the cached load finishes, the list scrolls to the saved item's
                            // adapter index.
                            if (positionKey != null && it is Section.SectionLoadState.LoadFinished) {
                                val adapterIndex = adapter.indexOfItem(positionKey)
                                if (log.isEnabled) {
                                    Log.d(
                                        if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                                        "[${section.title}] item found; restoring position to: $positionKey"
                                    )
                                }
                                recyclerView.scrollToPosition(adapterIndex)
                            }
                        },
                    contentView
                ).subscribeWith(SimpleDisposableObserver())
            )
        }

        // Runs for the page's lifetime through disposables. It only acts when loadAd deferred a
        // fetch, and then clears the flag before retrying.
        disposables.add(
            RxUtils.applySchedulers(ConsentManager.getConsentState().observable).doOnNext {
                if (adConsentPending) {
                    val adLog = AdMetricsReporter.log
                    if (adLog.isEnabled) {
                        Log.d(
                            if (adLog === Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                            "[${section.title}] consent ready is called, fetch an Ad"
                        )
                    }
                    adConsentPending = false
                    loadAd()
                }
            }.doOnError {
                CrashReporter.logNonFatal(it, null)
            }.subscribe()
        )
    }

    /**
     * Ads up to the last scanned position are released before the ad manager is destroyed, then
     * the superclass is torn down.
     */
    override fun onDestroy() {
        adManager.release(restoredPosition)
        adManager.destroy()
        super.onDestroy()
    }

    /**
     * Returns the tracker created in the constructor, shared with the adapter.
     */
    override fun createScrollState(): SectionViewUsageTracker {
        return sectionViewUsageTracker
    }

    /**
     * When scrolling goes idle, the current content rows are reported to this section's saved
     * usage state in the model, if one exists.
     */
    override fun onScrollIdle() {
        model.sectionViews[section]?.let { savedState ->
            savedState.trackItems(
                adapter.getContentItems(), section, navFrom)
        }
    }

    companion object {
        /**
         * Every debug log here goes through this logger, guarded by its isEnabled check.
         */
        private val log = Logger.create("curated package")
        /**
         * Offset over which the section title fades out in onHeaderVisibilityChanged.
         */
        private const val SCROLL_DISTANCE_FOR_PAGE_TITLE_FADE = 50f
    }
}
