package feed.packages

import ads.PageViewSessionInfo
import android.annotation.SuppressLint
import android.content.res.Configuration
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
import board.BoardPersonalization
import board.BrandSafetyTargetingKeys
import board.MagazineActions
import com.flipboard.data.models.ValidSectionLink
import common.AppLauncher
import ads.CrashReporter
import ads.SectionStore
import ads.SectionActionHandler
import ads.showSnackbar
import ads.getActivity
import composer.ComposeActivity
import app.consent.ConsentManager
import experiments.Experiments
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.HeaderSpaceDecoration
import flipboard.gui.OverflowMenu
import flipboard.gui.RecyclerViews
import flipboard.gui.board.PersonalizeSheet
import flipboard.gui.section.ActionContext
import flipboard.gui.section.FlipTarget
import flipboard.gui.section.ItemActions
import flipboard.gui.section.ItemOpener
import flipboard.gui.section.SectionActions
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.ShareTarget
import flipboard.gui.section.SimilarArticleHandler
import flipboard.gui.section.SubsectionPicker
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdPlacementManager
import flipboard.service.AppManager
import flipboard.service.CacheEntries
import flipboard.service.FLAdManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.SectionErrorHandler
import flipboard.service.SectionActions as FeedActions
import flipboard.service.User
import flipboard.space.TopicSpaceController
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import flipboard.util.UserActions
import lifecycle.LifecycleBinder
import rxutil.SimpleDisposableObserver
import ui.ViewUtils as ThemeUtils
import usage.UsageEvents
import util.AppLifecycle
import utils.DisplayUtils
import util.RxUtils
import java.util.TreeMap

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
    private val topInset: Int
    private val contentHeight: Int
    override val layoutManager: LinearLayoutManager
    private val sectionViewUsageTracker: SectionViewUsageTracker
    private val recyclerWrapper: ActivePageRecyclerViewWrapper
    @SuppressLint("InflateParams")
    private val actionBar: PackageActionBar?
    private val contentLayout: LinearLayout
    val rootView: View
    private var restoredPosition: Int
    private val actionHandler: SectionActionHandler
    private val adapter: PackageAdapter
    override val recyclerView: RecyclerView
    private val swipeRefreshLayout: SwipeRefreshLayout

    /**
     * These properties are declared above init, so they are assigned before it runs and are ready
     * when PackageAdapter is built. The function references read `adapter` only when they are
     * called.
     */
    private val adManager = AdPlacementManager(
        activity = activity,
        isTablet = false,
        pageViewSessionInfo = PageViewSessionInfo(),
        placedAds = ::getPlacedAds,
        tryToPlaceAd = ::tryToPlaceAd
    )
    private val feedConfig = section.getNglFeedConfig()
    private val adPlacer = AdPlacer(
        context = activity,
        adManager = adManager
    )
    private var adConsentPending = false
    private var insertedItemCount = 0
    private var hasLoadedItems = false

    init {
        topInset = DisplayUtils.getTopInset()
        // In the carousel the title bar, header and bottom nav are subtracted. For example, with a
        // 2000 px screen, a 100 px title bar, a 50 px header and a 150 px bottom nav, the result
        // is 1700 px. Otherwise the action bar and header are subtracted.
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
        val currentContentHeight = contentHeight
        val currentTopInset = topInset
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
            PackageActionBar(activity).also { actionBar ->
                actionBar.backButton.setOnClickListener { onBackClicked(model, actionBar, it) }
                actionBar.flipboardButton.setOnClickListener { onFlipboardButtonClicked(actionBar, it) }
                actionBar.sectionTitleView.setOnClickListener { onSectionTitleClicked(this, actionBar, section, it)}
                actionBar.shareButton.setOnClickListener { onShareClicked(this, it) }
                actionBar.flipButton.setOnClickListener { onFlipClicked(this, it) }
                actionBar.flipComposeButton.setOnClickListener { onFlipComposeClicked(section, actionBar, it) }
                actionBar.personalizeButton.setOnClickListener { onPersonalizeClicked(this, section, actionBar, it) }
                actionBar.navFrom = "layout"
                actionBar.bind(section, parentSection, subsections, showReadMoreOnFlipboardButton)
                actionBar.overflowButton.setOnClickListener { anchor -> onOverflowClicked(actionBar, section, this, anchor)}
            }
        }

        // layout
        contentLayout = LinearLayout(activity).apply {
            setBackgroundColor(ThemeUtils.getThemeColor(getActivity(this), R.attr.backgroundDefault))
            orientation = LinearLayout.VERTICAL
            // The header-visibility listener is registered only when an action bar exists, which
            // is what the !! in onHeaderVisibilityChanged depends on.
            actionBar?.let {
                addView(
                    it,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getActivity(this).resources.getDimensionPixelSize(R.dimen.package_action_bar_height)
                )
                recyclerWrapper.setOnHeaderViewVisibilityChange { recyclerWrapper ->
                    onHeaderVisibilityChanged(this@SectionPageView, recyclerWrapper)

                }
            }
            addView(
                recyclerWrapper,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).apply {
                    // The action bar is absent in the carousel, so the list is pushed below the
                    // carousel title bar instead.
                    topMargin = if (isInHomeCarousel) {
                        resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height)
                    } else {
                        0
                    }
                }
            )
        }

        // On large screens the content is capped at package_max_width and centred, and the
        // letterbox colour fills the sides.
        rootView = if (AppManager.getInstance().isLargeScreen()) {
            FrameLayout(activity).apply {
                setBackgroundColor(ThemeUtils.getThemeColor(getActivity(this), R.attr.packageLetterboxBackground))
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

        // -1 marks that no position has been recorded yet. The layout listener and scrolling
        // replace it.
        restoredPosition = -1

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
        adapter = PackageAdapter(
            activity, layoutManager, adManager, section, parentSection, subsections, subsectionsBarState, actionHandler,
            adPlacer, feedConfig, isInHomeCarousel, currentTopInset, currentContentHeight, sectionViewUsageTracker
        )
        recyclerView = recyclerWrapper.recyclerView.apply {
            layoutManager = this@SectionPageView.layoutManager
            adapter = this@SectionPageView.adapter
            addItemDecoration(HeaderSpaceDecoration(1, headerHeight))
            addItemDecoration(this@SectionPageView.adapter.getItemDecoration())
            if (Experiments.swipeToDismiss.isEnabled()) {
                ItemSwipeHelper {
                    canSwipeItem(this@SectionPageView, it)
                }.attachToRecyclerView(this)
            }

            // restoredPosition can only be read from layoutManager after a layout pass. If one is
            // still pending, the read waits for the first layout change, and the listener removes
            // itself so it runs once. The -1 check keeps a value already set by scrolling.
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
        swipeRefreshLayout = recyclerWrapper.swipeRefreshLayout
        // Static sections have nothing to refresh, so pull-to-refresh is turned off.
        if (!section.isRefreshable) {
            swipeRefreshLayout.isEnabled = false
        }
        swipeRefreshLayout.apply {
            setColorSchemeResources(R.color.brand_red)
            setOnRefreshListener {
                refreshSection(section)
            }
            val defaultSpinnerOffset = headerHeight
            val resources = getActivity(this).resources
            val startContentPx = resources.getDimensionPixelSize(R.dimen.home_carousel_pull_to_refresh_offset)
            // The spinner starts just below the header and travels the pull-to-refresh offset
            // further down.
            setProgressViewOffset(false, defaultSpinnerOffset, startContentPx + defaultSpinnerOffset)
        }
    }

    private fun cacheItems(listOfItems: List<PackageItem>) {
        val cacheItems = listOfItems.toFeedItems()
        val writeToPersistentCache = CacheEntries.toCacheMap(cacheItems, false, section.isCacheable())
        AppManager.getInstance().getPersistentCache().store(writeToPersistentCache)
    }

    /**
     * Returns -1 when the ad is not among the counted items.
     */
    private fun indexOfAd(packageAdItem: PackageAdItem<*>): Int {
        val adItems =
            mutableListOf<PackageItem>().apply {
                adapter.getItems().forEach { item ->
                    if (item is ContentPackageItem<*> || item is PackageAdItem<*> || item is CarouselPackageItem) {
                       this.add(item)
                   }
                }
            }
        return adItems.indexOf(packageAdItem)
    }

    private fun getBrandSafetyTargetingKeys(): BrandSafetyTargetingKeys = adapter.getBrandSafetyTargetingKeys(restoredPosition)

    private fun getNeighboringUrls(): List<String> = adapter.getNeighboringUrls(restoredPosition)

    /**
     * first throws NoSuchElementException if no adapter item holds this adHolder, so it must be
     * called only for holders that are currently placed.
     */
    private fun findAdItem(adHolder: FLAdManager.AdHolder): PackageAdItem<*> {
        return adapter.getItems()
            .mapNotNull { item -> if (item is PackageAdItem<*>) item else null }
            .first { packageAdItem ->
                packageAdItem.getAdHolder() == adHolder
            }
    }
    /**
     * Keys are adapter indices of ad rows, kept in ascending order by the TreeMap. Rows without an
     * ad holder are left out.
     */
    private fun getPlacedAds(): TreeMap<Int, FLAdManager.AdHolder> {
        val itemList = adapter.getItems()
        val results = TreeMap<Int, FLAdManager.AdHolder>()
        itemList.forEachIndexed { index, item ->
           ( item as? PackageAdItem<*>)?.getAdHolder()?.let { adHolder ->
                results[index] = adHolder
            }
        }
        return results
    }

    private fun handleSectionEvent(event: Section.SectionLoadState) {
        when (event) {
            is Section.SectionLoadState.LoadFinished -> {
                swipeRefreshLayout.isRefreshing = false
                // This bulk add covers only the path where no LoadStarted came first. Otherwise
                // the items were already added through ItemAdded and would be duplicated.
                if (!hasLoadedItems) {
                    section.items.forEach { feedItem ->
                        feedItem.toValidItem()?.let { item ->
                            adapter.addItem(item)
                        }
                    }
                }
                (section.items.lastOrNull())?.toValidItem()?.let { validItem ->
                    // If the last item is preselected, open it full screen
                    if (validItem.legacyItem.preselected && !model.openedPreselectedItem()) {
                        // The flag is set before opening so that a later LoadFinished on the same
                        // model does not open the preselected item a second time.
                        model.setOpenedPreselectedItem(true)

                        ItemOpener.openItem(
                            item = validItem,
                            section = section,
                            activity = activity,
                            isCarouselStyle = true,
                            source = null,
                            navFrom = navFrom
                        )
                        activity.overridePendingTransition(0, 0)

                        // An item request that returned just the one item has nothing left to show
                        // here once that item is open.
                        if (section.items.size == 1 && section.isItemRequest()) {
                            // Only the requested item was loaded, so close this view
                            activity.finish()
                        }
                    }
                }
                if (section.eof) {
                    adapter.showEndOfFeed()
                }

                if (isActive()) {
                    updateAdapterItems(adapter.getContentItems())
                }
                // The next five items are written to the persistent cache on every finished load,
                // even when the page is inactive.
                cacheItems(adapter.getNextItems(5))
            }
            is Section.SectionLoadState.Unchanged -> {
                //no-op
            }
            is Section.SectionLoadState.LoadFailed -> {
                swipeRefreshLayout.isRefreshing = false
            }
            is Section.SectionLoadState.LoadStarted -> {
                // Once a LoadStarted is seen, items arrive one by one through ItemAdded. Before
                // that, as on a cached replay, ItemAdded only shows the spinner and LoadFinished
                // adds every section item at once.
                hasLoadedItems = true
                // A load-more keeps the current items and ad state and only appends.
                if (!event.isLoadMore()) {
                    adapter.clear()
                    // Ads must be released with the old restoredPosition before it is reset to -1
                    // below, and adManager.reset() runs last so the release sees the old state.
                    adManager.release(restoredPosition)
                    restoredPosition = -1
                    insertedItemCount = 0
                    recyclerWrapper.floatingViewCoordinator.reset()
                    adManager.reset()
                }

            }
            is Section.SectionLoadState.SectionChanged -> {
                // A changed magazine is marked stale so that its next load fetches fresh content.
                if (section.isMagazine()) {
                    section.markStale()
                }
                actionBar?.bind(section, parentSection, subsections, showReadMoreOnFlipboardButton)
            }
            is Section.SectionLoadState.ItemAdded -> {
                if (hasLoadedItems) {
                    event.getItem().toValidItem()?.let { item ->
                        adapter.addItem(item)
                    }
                } else {
                    swipeRefreshLayout.isRefreshing = true
                }
            }
            is Section.SectionLoadState.LoadError -> {
                SectionErrorHandler.handleError(activity, section.service, section.remoteId, event.getError(), isInHomeCarousel)
            }
        }
    }

    private fun updateAdapterItems(
        items: List<PackageItem>
    ) {
        // Only forwards the items to the section's usage tracker. The adapter itself is not
        // changed here.
        model.sectionViews[section]?.trackItems(items, section, navFrom)
    }

    private fun notifyMutedSourcesChanged() {
        adapter.refreshMutedSources()
    }

    private fun navigateBack(actionBar: PackageActionBar) {
        // In briefing-plus mode the app is launched and this activity is finished with the
        // stack-pop animation instead of using the up intent.
        if (AppManager.getInstance().isBriefingPlus()) {
            val context = actionBar.context
            AppLauncher.openFlipboard(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
            (getActivity(actionBar))
                .overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end)
            (getActivity(actionBar)).finish()
        } else {
            val intent = (getActivity(actionBar)).createUpIntent("single_item_back")
            (getActivity(actionBar)).navigateUp(intent)
        }
    }

    private fun onFlipComposeClicked(
        section: Section,
        actionBar: PackageActionBar,
        it: View
    ) {
        UsageEvents.createComposeEvent(section, null, "flip_compose").submit()
        actionBar.context.startActivity(
            ComposeActivity.createIntent(actionBar.context, section, "layout_nav_bar")
        )
    }

    private fun onPersonalizeClicked(
        curatedPackageView: SectionPageView,
        section: Section,
        actionBar: PackageActionBar,
        it: View
    ) {
        // When this page is a subsection, personalization applies to the parent section.
        val sectionForHeader = curatedPackageView.parentSection ?: section
        PersonalizeSheet.show(
            flipboardActivity = getActivity(actionBar),
            section = sectionForHeader,
            usageEventMethod = UsageEvent.MethodEventData.personalize,
            fromNav = "layout_nav_bar"
        ){
            BoardPersonalization.onPersonalized(getActivity(actionBar), sectionForHeader, "layout_nav_bar", it)
        }
    }

    private fun onOverflowClicked(
        actionBar: PackageActionBar,
        section: Section,
        curatedPackageView: SectionPageView,
        anchor: View
    ) {
        val popupMenu = OverflowMenu(getActivity(actionBar), anchor).apply {

            addItem(R.string.back_to_top) {
                curatedPackageView.scrollToTop(false)
            }

            if (!section.isRestricted()) {
                addItem(R.string.action_sheet_flip_item_into_magazine) {
                    ItemActions.flipIntoMagazine(
                        ActionContext(getActivity(actionBar), section, "layout"),
                        FlipTarget.SectionTarget(section)
                    )
                }
            }
            if (section.isCuratedPackage() || section.isProfile() || section.isTopic) {
                addItem(R.string.share_button) {
                    ItemActions.share(
                        ActionContext(getActivity(actionBar), section, "layout_nav_bar"),
                        ShareTarget.SectionTarget(section)
                    )
                }
            }

            val isOwner = section.isOwnedBy(AppManager.getInstance().user)
            if (section.isMagazine() && isOwner) {
                addItem(R.string.invite_button_title) {
                    // If the magazine is not in the user's list, the action does nothing.
                    val magazine = AppManager.getInstance().user.getMagazines().find {
                        it.remoteid == section.remoteId
                    } ?: return@addItem

                    MagazineActions.inviteContributors(magazine, getActivity(actionBar), null, "section_item")
                }

                addItem(R.string.edit_magazine_title) {
                    MagazineActions.editMagazine(
                        activity = getActivity(actionBar),
                        section = section,
                        isEdit = true,
                        usageEventMethod = UsageEvent.MethodEventData.overflow_menu,
                        navFrom = "layout"
                    )
                }
            }

            if (!section.isLocal()) {
                if (section.isProfile()) {
                    section.meta.profileSectionLink?.let { link ->
                        addItem(R.string.show_less_mute_user) {
                            UserActions.muteUser(
                                getActivity(actionBar), link
                            )
                        }
                    }
                    section.getAuthorUserId()?.let {
                        val blockText = if (section.isBlocked()) {
                            R.string.unblock_user_with_name
                        } else {
                            R.string.block_user_with_name
                        }
                        val text = actionBar.context.getString(blockText, section.title)
                        addTextItem(text) {
                            UserActions.toggleBlockUser(
                                section, getActivity(actionBar)
                            )
                        }
                    }
                }
                if (section.isFlaggable()) {
                    val sessionId =  section.getAuthorUserId()
                    // A flag entry is offered only when the section has an author user id to
                    // report.
                    if (sessionId != null) {
                        addItem(R.string.flag_inappropriate) {
                            UserActions.Reporting.flagUser(
                                getActivity(actionBar), sessionId, section.meta.authorUsername, section
                            )
                        }
                    }
                }
            }

            // Owners cannot leave their own magazine, so this entry is shown only to non-owner
            // contributors.
            if (!isOwner && AppManager.getInstance().user.isContributor(section)) {
                addItem(R.string.action_sheet_remove_self_from_contributors) {
                    SectionActions.removeSelfFromContributors(getActivity(actionBar), section)
                }
            }
        }
        popupMenu.show()
    }

    private fun onBackClicked(
        model: SectionStore,
        actionBar: PackageActionBar,
        it: View?
    ) {
        // Opened from a push notification, the page navigates up or back into the app instead of
        // simply finishing.
        if (navFrom == "push_notification") {
            navigateBack(actionBar)
        } else {
            getActivity(actionBar).finish()
        }

    }

    private fun onFlipboardButtonClicked(actionBar: PackageActionBar, it: View?) {
        navigateBack(actionBar)
    }

    private fun onSectionTitleClicked(
        curatedPackageView: SectionPageView,
        actionBar: PackageActionBar,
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

    private fun onShareClicked(curatedPackageView: SectionPageView, it: View?) {
        curatedPackageView.actionHandler.showSectionOptions("layout_nav_bar")
    }

    private fun onFlipClicked(curatedPackageView: SectionPageView, it: View?) {
        curatedPackageView.actionHandler.openSectionList("layout_nav_bar")
    }

    private fun onHeaderVisibilityChanged(curatedPackageView: SectionPageView, recyclerViewOffset: Int) {
         //fade section title upon scrolling
        val offset = recyclerViewOffset.toFloat()
        if (offset <= SCROLL_DISTANCE_FOR_PAGE_TITLE_FADE) {
            val scale = (SCROLL_DISTANCE_FOR_PAGE_TITLE_FADE - offset) / SCROLL_DISTANCE_FOR_PAGE_TITLE_FADE
            // The title fades linearly over the first 50 px: an offset of 20 gives alpha (50 - 20)
            // / 50 = 0.6. Beyond 50 it is INVISIBLE rather than GONE, so the bar keeps its layout.
            curatedPackageView.actionBar!!.sectionTitleView.alpha = scale
            curatedPackageView.actionBar.sectionTitleView.visibility = View.VISIBLE
        } else {
            curatedPackageView.actionBar!!.sectionTitleView.alpha = 0f
            curatedPackageView.actionBar.sectionTitleView.visibility = View.INVISIBLE
        }
    }

    private fun canSwipeItem(
        curatedPackageView: SectionPageView,
        child: View
    ): Boolean {
        return PackageAdapter.isSwipeable(curatedPackageView.layoutManager.f0(child))
    }

    private fun refreshSection(
        section: Section
    ) {
        FeedActions.updateFeed(section, true, section.isRefreshable)
    }

    private fun tryInsertSimilarArticle(feedItem: FeedItem) {
        feedItem.toValidItem()?.let { validItem ->
            val position = layoutManager.findLastVisibleItemPosition() + 1
            if (position > 0) {
                log.info("Inserting item at $position.")
                adapter.insertItem(item = validItem, targetIndex = position)
            }
        }
    }

    private fun loadAd() {
        val width = recyclerView.width
        val height = recyclerView.height
        // A view that has not been laid out yet has zero size and skips the fetch without setting
        // adConsentPending. The next downward scroll calls this again.
        if (width > 0 && height > 0) {
            if (ConsentManager.isWaitingForConsent()) {
                val adLog = FLAdManager.log
                if (adLog.isEnabled) {
                    Log.d(
                        if (adLog === Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                        "[${section.title}] Waiting for consent status to fetch ads"
                    )
                }
                // The consent-ready subscription in onCreate clears this flag and retries loadAd
                // once.
                adConsentPending = true
                return
            }
            adManager.fetchAd(
                section = section,
                whiteListImpl = section.remoteId,
                paddingHorizontal = DisplayUtils.pxToDp(width, activity),
                usrPlacedAdsTopPadding = DisplayUtils.pxToDp(height - adapter.getSubsectionBarHeight(), activity),
                lastVisibleIndex = restoredPosition,
                insertedItemCount = insertedItemCount,
                isTablet = activity.resources.configuration.orientation ==
                        Configuration.ORIENTATION_LANDSCAPE,
                floatingViewCoordinator = recyclerWrapper.floatingViewCoordinator,
                neighboringItemIds = ::getNeighboringUrls,
                brandSafetyKeysProvider = ::getBrandSafetyTargetingKeys)
        }
    }

    /**
     * onAdPlaced runs only from the adapter's callback, after the adapter has placed the ad.
     */
    private fun tryToPlaceAd(adHolder: FLAdManager.AdHolder) {
        adapter.placeAd(
            adHolder = adHolder,
            pageInfo = getPageInfo(),
            lastVisibleIndex = restoredPosition,
            floatingViewCoordinator = recyclerWrapper.floatingViewCoordinator
        ) {
            adManager.onAdPlaced(
                adHolder = adHolder,
                section = section,
                floatingViewCoordinator = recyclerWrapper.floatingViewCoordinator
            )
        }
    }

    interface AdEventListener {

        fun onAdLoaded(ad: Ad)

        fun onAdViewed(ad: Ad, adView: View)

        fun onAdDismissed(ad: Ad)

        fun onAdFailed(ad: Ad)

    }

    override fun handleActive() {
        super.handleActive()
        updateAdapterItems(adapter.getContentItems())
        cacheItems(adapter.getNextItems(5))
    }

    /**
     * Only content items are returned, as FeedItems. Ads and other rows are excluded.
     */
    override val items: List<FeedItem> get() = adapter.getContentItems().toFeedItems()

    override fun setActive(active: Boolean, fromActivityLifecycle: Boolean) {
        super.setActive(active, fromActivityLifecycle)

        // The similar-article handler follows the page's active state, so inserts happen only
        // while the page is active.
        actionHandler.getSimilarArticleHandler()?.setActive(active)
    }

    override val contentView: View get() = rootView

    override fun onCreate(savedState: Bundle?) {
        super.onCreate(savedState)
        recyclerWrapper.initialize()
        recyclerView.addOnScrollListener(
            object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    // Only an active page saves its position and prefetches to the cache. The id
                    // saved is that of the first visible item, or null when there is none.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (isActive()) {
                            cacheItems(adapter.getNextItems(5))
                            val adapterItem = adapter.getFirstVisibleItem()
                            model.savedPositions()[section] = adapterItem?.id
                            adapterItem?.let { wrapper ->
                                if (log.isEnabled) {
                                    Log.d(
                                        if (log === Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                                        "[${section.title}] save position at item: ${wrapper.id} - ${wrapper.legacyItem.title}"
                                    )
                                }
                                // Holders are notified only when a first visible item exists.
                                RecyclerViews.getViewHolders(recyclerView).forEach { adapter ->
                                    if (adapter is ScrollAwareViewHolder) {
                                        adapter.onScrollSettled()
                                    }
                                }
                            }
                        }
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // Check for new ad placement.
                    if (dy > 0) {
                        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                        if (lastVisibleItemPosition > restoredPosition) {
                            val result = adManager.getAdsInRange(restoredPosition, false, lastVisibleItemPosition, true)
                            result.forEach {
                                val ad = it.value.ad
                                model.sectionViews[section]?.countAd()
                                // "no-ad" entries still count toward usage and still produce a
                                // placement event, but they are tracked as a skipped impression.
                                if (ad.ad_type == "no-ad") {
                                    adManager.trackImpression(
                                        it.value.ad,
                                        it.value.ad.impression_tracking_urls,
                                        FLAdManager.ImpressionType.SKIPPED
                                    )
                                }

                                val adItem = findAdItem(it.value)
                                // This index counts only content, ad and carousel items, so it can
                                // be lower than the adapter index when other row types come before
                                // the ad.
                                val correctPlacementIndex = indexOfAd(adItem)
                                val drift = adItem.getDrift()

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
                            if ( latestSubscribedImagePlacement > -1) {
                                insertedItemCount = 0
                            }

                            // startRange is one past whichever is later, the last ad placed in
                            // this pass or the previous restoredPosition, capped at
                            // lastVisibleItemPosition so subList never gets a start past its end.
                            // For example, with restoredPosition 3, lastVisibleItemPosition 7 and
                            // no ads found, items 4 to 7 are counted. If an ad sits at index 6,
                            // the count is reset to 0 and only item 7 is counted.
                            val startRange = ((maxOf(
                                latestSubscribedImagePlacement,
                                restoredPosition
                            )) + 1).coerceAtMost(lastVisibleItemPosition)
                            val endRange = lastVisibleItemPosition
                            // The end bound is exclusive, hence endRange + 1, which keeps the last
                            // visible item in the count.
                            val itemsToCount = adapter.getItems().subList(startRange, endRange + 1)
                            insertedItemCount += itemsToCount.countContentItems()

                            restoredPosition = lastVisibleItemPosition
                            loadAd()
                        }
                    }
                }
            }
        )

        subscriptions.add(
            LifecycleBinder.bind(
                AppLifecycle.events()
                    .filter { it is AppLifecycle.LifecycleMessage.BackgroundMessage }
                    .doOnNext { sessionInfoUpdateEvent ->
                        model.sectionViews[section]?.let { savedState ->
                            if (savedState.hasPendingEvent()) {
                                savedState.submit(section, navFrom)
                            }
                        }
                        // When the app goes to the background, pending usage is submitted and
                        // released ads are removed from the list, so stale ads are not shown on
                        // return.
                        val staleAds = adManager.release(restoredPosition)
                        adapter.removeAds(staleAds)
                    },
                recyclerView
            ).subscribe()
        )

        subscriptions.add(
            LifecycleBinder.bind(
                RxUtils.observeOnMain(AppManager.getInstance().user.eventBus.events())
                    .doOnNext {
                        when (it) {
                            is User.ItemFlipped -> {
                                adapter.addFlippedItem(it.sectionId, it.item)
                            }
                            is User.SectionRemoved -> {
                                adapter.removeSectionItems(it.sectionId)
                            }
                            else -> {}
                        }
                    },
                contentView
            ).subscribeWith(SimpleDisposableObserver())
        )

        subscriptions.add(
            LifecycleBinder.bind(
                RxUtils.observeOnMain(
                    User.globalEvents()
                        .filter { it is FollowingChangedEvent }
                        .map { it as FollowingChangedEvent }
                ).doOnNext { followingChangedEvent ->
                    // Refresh the header when the shown section's follow state changes
                    (parentSection ?: section).let {
                        // Matching is by remote id against the parent section when there is one,
                        // since that is what the header shows.
                        if (it.getRemoteId() == followingChangedEvent.getSection().getRemoteId()) {
                            actionBar?.updateFollowState(it)
                        }
                    }
                },
                contentView
            ).subscribeWith(SimpleDisposableObserver())
        )

        subscriptions.add(
            LifecycleBinder.bind(
                RxUtils.observeOnMain(section.stateEvents.toObservable())
                    .doOnNext {
                        // A fresh load drops the saved position before the event is handled, so
                        // reloaded content is not scrolled back to a stale item.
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
        // With no saved item, a non-static section triggers an update, and the spinner is shown
        // only if the update reports that it is loading. Otherwise cached events are replayed and
        // the position is restored from them.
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
            subscriptions.add(
                LifecycleBinder.bind(
                    RxUtils.observeOnMain(section.getCachedEvents())
                        .doOnNext {
                            handleSectionEvent(event = it)
                            // positionKey can be null here for a static section, and then no
                            // scroll is attempted.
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

        subscriptions.add(
            RxUtils.applySchedulers(ConsentManager.getConsentReadyBus().events()).doOnNext {
                if (adConsentPending) {
                    val adLog = FLAdManager.log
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
     * Ads are released and the manager is destroyed before the base class tears down the view.
     */
    override fun onDestroy() {
        adManager.release(restoredPosition)
        adManager.destroy()
        super.onDestroy()
    }

    override fun createScrollState(): SectionViewUsageTracker {
        return sectionViewUsageTracker
    }

    override fun onScrollIdle() {
        model.sectionViews[section]?.let { savedState ->
            savedState.trackItems(
                adapter.getContentItems(), section, navFrom)
        }
    }

    companion object {
        private val log = Logger.create("curated package")
        private const val SCROLL_DISTANCE_FOR_PAGE_TITLE_FADE = 50f
    }
}
