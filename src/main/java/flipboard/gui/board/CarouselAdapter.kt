/*
 * Feeds a ViewPager with a cover stories page, one page per given section and a creator page last.
 * It also acts as the title source for SlidingTitleLayout and as the pager's own page-change
 * listener. setSections rebuilds the page list, refreshes titles and calls notifyDataSetChanged,
 * which makes the pager ask getItemPosition whether to keep, move or recreate each existing page
 * view. instantiateItem builds each page view and tags its root with the CarouselPage, and
 * destroyItem tears it down through that tag. currentPosition, editMode and pendingState are read
 * during page creation, so a page created at the active position is activated at once.
 */
package flipboard.gui.board

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import lifecycle.bind
import ads.CrashReporter
import ads.SectionStore
import flipboard.abtest.AbTestHelper
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.bindDimen
import flipboard.io.FlipNetwork
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionActions
import flipboard.space.TopicSpaceController
import flipboard.util.Logger
import lifecycle.LifecycleEvent
import rxutil.observeOnMain
import ads.reporting.pagerLogger
import ads.reporting.ScrollToTopUndoable
import settings.NglSettings
import ui.ViewUtils
import java.util.concurrent.TimeUnit

/**
 * Adapter used by the home carousel.
 *
 * The home carousel is composed of a cover stories [CarouselPage.SectionCarouselPage], one
 * [CarouselPage.SectionCarouselPage] per favorite section, plus a [CarouselPage.CreatorCarouselPage] at the end.
 */
class CarouselAdapter(
        private val activity: FlipboardActivity,
        private val model: SectionStore,
        private val viewPager: ViewPager,
        private val slidingTitleLayout: SlidingTitleLayout,
        private val onScrollPositionChanged: (Float) -> Unit,
        private var onCreateBoardClickListener: (TopicInfo) -> Unit,
        private val onFlipOpenStateChanged: (Boolean) -> Unit
) : PagerAdapter(),
        ViewPager.OnPageChangeListener,
        SlidingTitleLayout.Adapter {

    /**
     * Becomes true only after setSections receives a non-empty list; until then onVisible defers
     * the stale refresh by setting pendingUpdate, which the next non-empty setSections consumes
     * once.
     */
    private var sectionsLoaded = false
    private var pendingUpdate = false
    /**
     * Saved state for the page at the paired position; instantiateItem hands the bundle to that
     * page's onCreate once and then clears it.
     */
    private var pendingState: Pair<Int, Bundle?>? = null
    /**
     * Passed to setActive when the current page's view is activated, both in setEditMode and on
     * page creation.
     */
    private var editMode = false

    /**
     * Last set active page.
     */
    var currentPosition = 0
        /**
         * Written only by onPageSelected; instantiateItem and destroyItem compare page positions
         * against it.
         */
        private set

    /**
     * Convenience accessor for the [CreatorView], if any.
     */
    var creatorView: CreatorView? = null
        /**
         * Set when the creator page is instantiated and cleared when destroyItem removes it, so it
         * is null while the pager holds no creator view.
         */
        private set

    // Pages shown by the carousel.
    private var pages = emptyList<CarouselPage>()

    // Remote ids of the favorite sections, used to filter section title updates.
    private var remoteIds = emptyList<String>()

    /**
     * Summed into the topOffset passed to each TopicSpaceController.
     */
    private val bottomMargin by activity.bindDimen(R.dimen.home_carousel_header_bottom_margin)
    private val titleBarHeight by activity.bindDimen(R.dimen.home_carousel_title_bar_height)

    init {
        // Wires the title strip to the same pager and keeps two pages alive on each side of the
        // current one.
        slidingTitleLayout.setPager(viewPager)
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(this)

        // Starts with just the cover stories page and the creator page; sectionsLoaded stays false
        // because the list is empty.
        setSections(emptyList())

        // Refresh the titles when the title of a favorite section changes.
        sectionTitleBus
                .events()
                .filter { remoteIds.contains(it.remoteid) }
                .debounce(200L, TimeUnit.MILLISECONDS)
                .observeOnMain()
                .doOnNext {
                    // Rebuilds all titles rather than only the renamed one; the 200 ms debounce
                    // collapses a burst of renames into one rebuild.
                    slidingTitleLayout.setElements(this)
                }
                .bind(activity)
                .subscribe()

        // Destroys the section views when the activity is destroyed; firstElement ends the
        // subscription after that single event.
        activity.lifecycleEvents()
                .filter { it == LifecycleEvent.DESTROY }
                .doOnNext {
                    destroyViews()
                }
                .firstElement()
                .subscribe()
    }

    /**
     * The message lambda is only evaluated when the pager logger is enabled; the tag gains the
     * logger's name unless it is the default logger.
     */
    private inline fun logPager(message: () -> String) {
        val logger = pagerLogger
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.defaultLogger) Logger.tag else "${Logger.tag}: ${logger.name}", message())
        }
    }

    /**
     * Picks only sections whose page view exists, is showing undo, and was last updated more than
     * 15 minutes ago (15 * 60 * 1000 = 900000 ms). A section updated 20 minutes ago qualifies; one
     * updated 10 minutes ago does not.
     */
    private fun refreshStaleSections() {
        val sectionsToUpdate = pages.asSequence()
                .mapNotNull { (it as? CarouselPage.SectionCarouselPage)?.sectionView }
                .filter { it.isUndoShowing }
                .mapNotNull { it.section }
                .filter { System.currentTimeMillis() - it.lastUpdated > 15 * 60 * 1000L }
                .toList()
        if (sectionsToUpdate.isNotEmpty()) {
            // The update is posted to run in a later pass of the message loop, not inside the
            // current call.
            viewPager.post {
                SectionActions.updateSections(sectionsToUpdate, true, false)
            }
        }
    }

    /**
     * Get position of last page (creator).
     */
    val lastPosition: Int get() = count - 1

    /**
     * Get the title for the specified page.
     */
    override fun getTitle(position: Int): CharSequence? {
        // Creator title: the more-topics variant needs both a topic locale match and the A/B flag,
        // the plain one only the locale match, otherwise the international one. The today feed
        // prefers authorName with a fallback string; other sections use the uppercased title, or
        // an ellipsis when it is null.
        return when (val pageId = pages[position]) {
            is CarouselPage.CreatorCarouselPage -> {
                val instance = FlipboardManager.instance
                val stringId = if (instance.isTopicLocaleMatch && AbTestHelper.isMoreTopicsTitleEnabled()) {
                    R.string.find_your_passion_title_more_topics
                } else if (instance.isTopicLocaleMatch) {
                    R.string.find_your_passion_title
                } else {
                    R.string.find_your_passion_title_intl
                }
                instance.appContext.getString(stringId)
            }
            is CarouselPage.SectionCarouselPage -> {
                if (pageId.section.isTodayFeed) {
                    pageId.section.authorName ?: FlipboardManager.instance.appContext.getString(R.string.today_feed_title)
                } else {
                    pageId.section.title?.uppercase() ?: "…"
                }
            }
        }
    }

    /**
     * Get the logo for the specified page, if a carousel page.
     */
    override fun getLogo(position: Int): Image? {
        return when (val page = pages[position]) {
            is CarouselPage.CreatorCarouselPage -> null
            is CarouselPage.SectionCarouselPage -> {
                // Chooses the light masthead logo in light mode and the dark one in dark mode;
                // either may be null.
                val isLight = !ViewUtils.isDarkMode(activity)
                page.section.meta.run {
                    if (isLight) {
                        mastheadLogoLight
                    } else {
                        mastheadLogoDark
                    }
                }
            }
        }
    }

    /**
     * Unlike getLogo, this takes the light avatar regardless of dark mode.
     */
    override fun getAvatar(position: Int): Image? {
        return when (val page = pages[position]) {
            is CarouselPage.CreatorCarouselPage -> null
            is CarouselPage.SectionCarouselPage -> page.section.meta.mastHeadAvatarLight
        }
    }

    /**
     * The creator title is highlighted only when the topic locale matches.
     */
    override fun isLastTitleHighlighted(position: Int): Boolean {
        return FlipboardManager.instance.isTopicLocaleMatch && isLastPosition(position)

    }

    override fun isLastTitle(position: Int): Boolean {
        return isLastPosition(position)
    }

    /**
     * Whether [pageIndex] is the position of the last page (creator).
     */
    fun isLastPosition(pageIndex: Int): Boolean {
        // setSections always appends the creator last, so this is true only for the creator page.
        return pageIndex == lastPosition
    }

    /**
     * Destroys all [ScrollToTopUndoable] views created by this adapter.
     */
    fun destroyViews() {
        // Only section pages with an attached view get onDestroy; the creator view is left alone.
        pages.forEach {
            when (it) {
                is CarouselPage.CreatorCarouselPage -> Unit
                is CarouselPage.SectionCarouselPage -> it.sectionView?.onDestroy()
            }
        }
    }

    /**
     * Refresh stale sections, or defer that until sections are loaded.
     */
    fun onVisible() {
        if (sectionsLoaded) {
            refreshStaleSections()
        } else {
            pendingUpdate = true
        }
    }

    /**
     * Sets edit mode on this [CarouselAdapter].
     */
    fun setEditMode(value: Boolean) {
        // The new mode reaches only the current page's view now; other pages pick it up if
        // instantiated at currentPosition.
        editMode = value
        getSectionViewAt(currentPosition)?.setActive(value, false)
    }

    /**
     * Set/update sections used in the Home Carousel.
     */
    fun setSections(sectionList: List<Section>) {
        logPager { "[setFavorites] ${sectionList.map { it.title }}" }

        // Assemble list of pages, starting with the cover stories page and following with the
        // favorite ones.
        pages = buildList(sectionList.size + 3) {
            // The cover stories section always occupies index 0, ahead of the given list.
            add(CarouselPage.SectionCarouselPage(0, FlipboardManager.instance.currentUser.getCoverStoriesSection()))
            // size is the builder's current length, so each page's index equals its position: with
            // two sections they get 1 and 2, and the creator gets 3.
            sectionList.forEach { add(CarouselPage.SectionCarouselPage(size, it)) }
            // Only the given sections' ids are kept, so the title bus ignores renames of the cover
            // stories section unless it is also in the list.
            remoteIds = sectionList.map { it.remoteId }

            // Add creator page at the end.
            add(CarouselPage.CreatorCarouselPage(size))
        }

        logPager { "               -> $pages" }

        // Titles are refreshed before notifyDataSetChanged, which triggers getItemPosition for
        // every existing page view.
        slidingTitleLayout.setElements(this)

        notifyDataSetChanged()

        // An empty list, as in the init call, neither marks sections loaded nor runs a deferred
        // refresh.
        if (sectionList.isNotEmpty()) {
            if (pendingUpdate) {
                pendingUpdate = false
                refreshStaleSections()
            }
            sectionsLoaded = true
        }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        // overFlow is the progress past the second-to-last page toward the creator, from 0 to 1.
        // With lastPosition 4, position 3 and offset 0.4 give a float position of 3.4 and an
        // overFlow of 0.4; any position below 3 gives 0.
        val floatPosition = position + positionOffset
        val overFlowStart = lastPosition - 1.0f
        val overFlow = if (floatPosition > overFlowStart) floatPosition - overFlowStart else 0f
        slidingTitleLayout.updateTitleAlpha(
                startTitleAlphaAnimMultiplier = overFlow,
                endAlphaForStartTitle = creatorView?.endAlphaForStartTitle ?: 1f,
                startAlphaForEndTitle = creatorView?.startAlphaForEndTitle ?: 0f
        )
        onScrollPositionChanged(overFlow)
        // The same progress seen from the creator side, clamped: 3.4 + 1 - 4 = 0.4.
        val boardHeaderRatio = (floatPosition + 1 - lastPosition).coerceIn(0f, 1f)
        creatorView?.setBoardHeaderRatio(boardHeaderRatio)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Only records the position; no page view is activated here.
     */
    override fun onPageSelected(position: Int) {
        currentPosition = position
    }

    override fun getTitleCount(): Int = count

    override fun getCount() = pages.size

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // instantiateItem returns the page's root view itself as the key object.
        return view === obj
    }

    /**
     * Get page views at `position`, create them if they don't exist yet.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = pages[position]
        return when (page) {
            is CarouselPage.CreatorCarouselPage -> {
                val view = CreatorView(activity, onCreateBoardClickListener)

                // The creator root is wrapped in a FrameLayout tagged with the page, so
                // destroyItem and getItemPosition can recover the page from the view.
                val frame = FrameLayout(container.context).apply {
                    tag = page
                    addView(view.root)
                    container.addView(this)
                }
                creatorView = view
                frame
            }
            is CarouselPage.SectionCarouselPage -> {
                // A pending state is only consumed by the page it was saved for.
                val savedState = pendingState?.takeIf { it.first == position }?.let {
                    // Clearing it means a later re-creation at the same position starts without
                    // that state.
                    pendingState = null
                    it.second
                }

                val sectionView = TopicSpaceController(
                        activity = activity,
                        model = model,
                        section = page.section,
                        navFrom = "home_carousel",
                        launchedFromOtherApp = false,
                        isInHomeCarousel = true,
                        topOffset = bottomMargin + titleBarHeight,
                        enabledpadPageFlipOnFirstPage = false,
                        onFlipOpenStateChanged = onFlipOpenStateChanged)
                // Receives the pending bundle only when its position matched; otherwise it gets
                // null.
                sectionView.onCreate(savedState)

                page.sectionView = sectionView
                sectionView.rootView.tag = page
                container.addView(sectionView.rootView)

                // A page created at the active position is activated right away with the current
                // editMode.
                if (position == currentPosition) {
                    sectionView.setActive(editMode, false)
                }
                sectionView.rootView
            }
        }.also {
            logPager { "[instantiateItem] $page : NEW (added at $position)" }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        (obj as View).run {
            clearAnimation()
            container.removeView(this)
        }

        val tag = (obj as View).tag
        logPager { "[destroyItem] $tag : DESTROYED (was at $position)" }
        when (tag) {
            is CarouselPage.CreatorCarouselPage -> creatorView = null
            is CarouselPage.SectionCarouselPage -> {
                // Removing the active page reports flip-open as false and clears the activity's
                // active page view.
                if (tag.index == currentPosition) {
                    onFlipOpenStateChanged.invoke(false)
                    activity.setActivePageView(null)
                }
                tag.sectionView?.onDestroy()
                // Nulling the reference keeps destroyViews from destroying the same view again.
                tag.sectionView = null
            }
        }

        // Drop children that are still animating out of the container.
        container.clearDisappearingChildren()
    }

    // Forces re-creation of section pages that were removed or whose NGL setting was modified.
    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE makes the pager destroy and re-create the page view
        return when (val page = (obj as View).tag as CarouselPage) {
            is CarouselPage.CreatorCarouselPage -> {
                // The creator view is never recreated here: it is either unchanged or renumbered
                // to the new last index, and returning that index moves it.
                if (page.index == lastPosition) {
                    logPager { "[getItemPosition] $page : UNCHANGED" }
                    PagerAdapter.POSITION_UNCHANGED
                } else {
                    logPager { "[getItemPosition] $page : ${page.index} -> $lastPosition" }
                    page.index = lastPosition
                    lastPosition
                }
            }
            is CarouselPage.SectionCarouselPage -> {
                // Looked up without error reporting, since a removed section is an expected
                // outcome here.
                val sectionIndex = findSectionPosition(page.section.remoteId, false)
                if (sectionIndex != PagerAdapter.POSITION_NONE) {
                    // Keep the cached section view only if its NGL setting is unchanged
                    val cachedSectionView = page.sectionView
                    // A page with no view, or whose view's canReturnToTop differs from the current
                    // NGL setting, falls through to POSITION_NONE so the pager recreates it.
                    if (cachedSectionView == null || cachedSectionView.canReturnToTop != NglSettings.isNglEnabled) {
                        logPager {
                            """
                            [getItemPosition] $page : REMOVED (disposing page view because NGL setting was modified)
                            """.trimIndent()
                        }
                    } else {
                        // Hand the cached section view over to the page now at that position
                        val pageAtIndex = pages[sectionIndex] as CarouselPage.SectionCarouselPage
                        if (pageAtIndex !== page) {
                            pageAtIndex.sectionView = page.sectionView
                        }
                        // The old page object, still tagged on the view, is renumbered so
                        // destroyItem later compares the right index with currentPosition.
                        if (page.index != sectionIndex) {
                            logPager { "[getItemPosition] $page : ${page.index} -> $sectionIndex" }
                            page.index = sectionIndex
                        } else {
                            logPager { "[getItemPosition] $page : UNCHANGED" }
                            return PagerAdapter.POSITION_UNCHANGED
                        }
                        return sectionIndex
                    }
                } else {
                    logPager { "[getItemPosition] $page : REMOVED" }
                }
                // Reached when the section is gone or its cached view was discarded.
                PagerAdapter.POSITION_NONE
            }
        }
    }

    /**
     * Returns the position of a page with a given section's id in the PagerAdapter
     */
    fun findSectionPosition(sectionId: String, logErrorIfNotFound: Boolean = true): Int {
        // Only section pages are tested with matchesRemoteId, and the first match wins.
        pages.forEachIndexed { index, currentPage ->
            if (currentPage is CarouselPage.SectionCarouselPage && currentPage.section.matchesRemoteId(sectionId)) {
                return index
            }
        }
        // Report a non-fatal error with the pages of the adapter and of the model.
        if (logErrorIfNotFound) {
            val exception = RuntimeException("Section not found in Home Carousel")
            val extraData = "Looking for section: $sectionId,\n" +
                    "Current pages in adapter: $pages,\n" +
                    "Current pages in model: ${FlipNetwork.currentModelPages()}"
            CrashReporter.logNonFatal(exception, extraData)
        }
        // POSITION_NONE doubles as the not-found result, which getItemPosition compares against.
        return PagerAdapter.POSITION_NONE
    }

    /**
     * Get the section at the specified position, if any.
     */
    fun getSectionAt(position: Int): Section? {
        // Throws for an out-of-range position, unlike getSectionViewAt, which returns null.
        return when (val page = pages[position]) {
            is CarouselPage.CreatorCarouselPage -> null
            is CarouselPage.SectionCarouselPage -> page.section
        }
    }

    fun getSectionViewAt(index: Int): ScrollToTopUndoable? {
        return when (val page = pages.getOrNull(index)) {
            null -> null
            is CarouselPage.CreatorCarouselPage -> null
            is CarouselPage.SectionCarouselPage -> page.sectionView
        }
    }

    fun getCurrentFeedItems(): List<FeedItem>? {
        // Null when the current page is the creator or its view has not been created.
        return getSectionViewAt(currentPosition)?.items
    }

    fun setPendingState(pendingState: Pair<Int, Bundle?>?) {
        // Only instantiateItem consumes it, so it must be set before the pager creates the page at
        // that position.
        this.pendingState = pendingState
    }

    /**
     * Throws for an out-of-range position.
     */
    fun getPageTrackingName(position: Int)= when (pages[position]) {
        is CarouselPage.CreatorCarouselPage -> "home_carousel_board_creation"
        is CarouselPage.SectionCarouselPage -> "home_carousel_section"
    }
}
