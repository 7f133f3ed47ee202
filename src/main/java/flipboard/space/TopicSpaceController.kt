/*
 * Hosts a topic space, showing either the space's own feed or one of its tab subsections inside a
 * single container, with a tab bar above it. The rendering is handed to one delegate at a time: a
 * scrolling SectionPageView or a paged SectionPageController. onCreate must run first; it starts
 * the feed update and, once subsections arrive, picks which section and which UI to show. Every
 * switch goes through showSection, which tears down the old delegate and wires the new one. The
 * ScrollToTopUndoable calls made on this controller are forwarded to whichever delegate is
 * current.
 */
package flipboard.space

import Mb.b_2
import rxutil.observeOnMain
import rx.EmptyConsumer
import lifecycle.LifecycleBinder
import ui.ViewUtils
import usage.UsageEventFactory
import ads.CrashReporter
import ads.SectionStore
import ads.showSnackbar
import ads.reporting.ScrollToTopUndoable
import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.snackbar.BaseTransientBottomBar
import settings.NglSettings
import feed.packages.SectionPageView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.RefreshLayout
import flipboard.gui.section.SectionPageController
import flipboard.model.FeedItem
import flipboard.model.toValidSectionLink
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionActions
import flipboard.toolbox.usage.UsageEvent

/**
 * Acts as a ScrollToTopUndoable itself so a parent can treat it like a single feed while the
 * delegate underneath changes.
 */
class TopicSpaceController(
    private val activity: FlipboardActivity,
    private val model: SectionStore,
    section: Section,
    private val navFrom: String,
    private val navFromSection: Section? = null,
    private val navFromItem: FeedItem? = null,
    private val launchedFromOtherApp: Boolean,
    private val isInHomeCarousel: Boolean,
    private val openSocialCard: Boolean = false,
    private val topOffset: Int,
    private val enabledpadPageFlipOnFirstPage: Boolean,
    private val onFlipOpenStateChanged: ((Boolean) -> Unit)? = null
) : ScrollToTopUndoable {
    private val spaceSection = section

    @SuppressLint("InflateParams")
    val rootView: ViewGroup =
        LayoutInflater.from(activity).inflate(R.layout.topic_space, null) as ViewGroup

    private val sectionContainer = rootView.findViewById<ViewGroup>(R.id.topic_space_section_container)
    private val subsectionsBar =
        rootView.findViewById<TopicSpaceSubsectionsBar>(R.id.topic_space_subsections_bar).also {
            // The underline is drawn only outside the home carousel.
            it.setShowUnderline(!isInHomeCarousel)
        }
    private val loadingView: ProgressBar = rootView.findViewById(R.id.topic_space_loading)

    /**
     * The delegate that owns the visible feed; null until showSection first runs, and every
     * forwarding override then does nothing or falls back to a default.
     */
    private var currentDelegate: ScrollToTopUndoable? = null
    private var currentSection: Section? = null
    /**
     * Remembered so a delegate created later starts with the controller's current active state,
     * not its own default.
     */
    private var isActive = false
    /**
     * One instance is handed to every delegate and to the subsections bar for this controller's
     * whole lifetime, across section swaps.
     */
    private val savedStateHolder = ParcelableHolder()
    /**
     * Always kept between minus the bar height and 0 by the scroll listener.
     */
    private var scrollOffset = 0f

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Content scrolling down slides the bar up until fully hidden, and scrolling up brings
            // it back. With a 120px bar and offset 0: dy 50 gives -50, a further dy 100 gives -150
            // clamped to -120, then dy -30 gives -90.
            scrollOffset = (scrollOffset - dy).coerceIn(
                -subsectionsBar.height.toFloat(),
                0f
            )
            subsectionsBar.translationY = scrollOffset
        }
    }
    /**
     * Read once at construction, so canReturnToTop does not follow later changes to the setting.
     */
    private val isNglEnabled = NglSettings.isNglEnabled

    init {
        if (isInHomeCarousel) {
            // In the carousel the bar is pushed down by the carousel title bar height so the two
            // do not overlap.
            val layoutParams = subsectionsBar.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.topMargin = activity.resources.getDimensionPixelSize(
                R.dimen.home_carousel_title_bar_height
            )
            subsectionsBar.layoutParams = layoutParams
        }
        ViewUtils.tintDrawable(
            loadingView.indeterminateDrawable,
            ViewUtils.getColor(activity, R.color.brand_red)
        )
    }

    private fun showSection(
        section: Section,
        isSpace: Boolean,
        isUserSelected: Boolean,
        useScrollingUi: Boolean,
        savedState: Bundle? = null,
        subsections: List<ValidSectionLink>? = null
    ) {
        // Picking the section already on screen scrolls it back to the top instead of rebuilding
        // it. This is skipped while an undo prompt is visible, and also when there is no delegate,
        // because isUndoShowing then reports true. Shown in the other UI (a followed topic's space
        // as its scrolling feed, then its first tab, the same section, as pages), it is rebuilt.
        if (currentSection == section && (currentDelegate is SectionPageView) == useScrollingUi) {
            // Here showSection takes the early return, so nothing below runs and the delegate
            // stays as it was.
            if (!isUndoShowing) {
                returnToTopOfFeed()
            }
            return
        }
        // Set before the delegate is built, so the section property already reports the new
        // section during construction.
        currentSection = section
        sectionContainer.removeAllViews()
        // The old delegate is deactivated and destroyed before its replacement exists, so two
        // feeds are never active at once.
        currentDelegate?.setActive(false, fromActivityLifecycle = false)
        currentDelegate?.onDestroy()
        // Shadows the constructor value: a user tap is reported as "subtab", otherwise the
        // navigation source given to this controller is kept.
        val navFrom = if (isUserSelected) "subtab" else navFrom
        // Only sections opened as part of the space point back to the space section.
        val navFromSection = if (isSpace) spaceSection else null
        val childView: View
        val newDelegate: ScrollToTopUndoable
        if (useScrollingUi) {
            // The scroll-driven bar offset only applies to space subsections while the bar has
            // tabs; the offset is reset and the bar animated back into view before the new page is
            // attached.
            if (isSpace && subsectionsBar.hasSubsections) {
                (currentDelegate as? SectionPageView)?.removeScrollListener(scrollListener)
                scrollOffset = 0f
                subsectionsBar.animate().translationY(0f).setDuration(200).start()
            }
            val pageView = SectionPageView(
                activity, model, section,
                navFrom, launchedFromOtherApp, isInHomeCarousel,
                subsectionsBar.height,
                {
                    openSubsectionFromBar(section, subsections, it)
                },
                navFromSection,
                subsections,
                savedStateHolder,
                this.navFromSection,
                this.navFromItem
            )
            pageView.onCreate(null)
            if (isSpace && subsectionsBar.hasSubsections) {
                pageView.addScrollListener(scrollListener)
            }
            childView = pageView.contentView
            newDelegate = pageView
        } else {
            // Listeners are removed from the previous paged controller's flip view, if any, before
            // the new controller attaches its own.
            val existingSectionController = (currentDelegate as? SectionPageController)
            existingSectionController?.flipView?.apply {
                removeOnFlipProgressListener(this@TopicSpaceController::onFlipProgressChanged)
                removeOnPageSelectedListener(this@TopicSpaceController::onPageSelected)
            }
            val targetSection = if (isSpace) spaceSection else null
            val openedFromTopicSpace = isInHomeCarousel || isSpace
            SectionPageController(
                if (isUserSelected) "subtab" else navFrom,
                targetSection,
                this.navFromSection,
                navFromItem,
                true,
                section,
                subsections,
                savedStateHolder,
                { subsection -> openSelectedSubsection(subsections, subsection) },
                !isInHomeCarousel && !FlipboardManager.instance.user.isLoggedIn,
                FlipboardManager.instance.isTablet && !section.isTopic,
                launchedFromOtherApp,
                openedFromTopicSpace,
                isInHomeCarousel,
                openSocialCard,
                false,
                activity
            ).apply {
                // Flip progress and page changes feed onFlipProgressChanged and onPageSelected,
                // which report the open state and manage the pad flip view.
                flipView.setOnFlipProgressListener(this@TopicSpaceController::onFlipProgressChanged)
                flipView.setOnPageSelectedListener(this@TopicSpaceController::onPageSelected)
                flipView.setBlockParentTouchesAfterFirstPage(true)
                onCreate(savedState)
                if (enabledpadPageFlipOnFirstPage) {
                    activity.setPadFlipView(flipView)
                }
                val refreshLayout = RefreshLayout(activity)
                // The pull-to-refresh spinner travels from topOffset down by the carousel offset
                // dimension; with topOffset 100 and a 64px dimension it moves from 100 to 164.
                val pullToRefreshOffsetEnd = (activity.resources.getDimensionPixelOffset(
                    R.dimen.home_carousel_pull_to_refresh_offset
                ) + topOffset)
                refreshLayout.setProgressViewOffset(
                    false,
                    topOffset,
                    pullToRefreshOffsetEnd
                )

                refreshLayout.setColorSchemeResources(R.color.brand_red)
                refreshLayout.setOnRefreshListener {
                    reloadSection(section, refreshLayout)
                }
                refreshLayout.addView(view)
                // The spinner follows the section's load state: Loading turns it on, Finished or
                // Error turns it off, and terminal events are dropped first.
                LifecycleBinder.bind(section.stateEvents.toObservable(), refreshLayout)
                    .filter { event -> !event.isTerminal }
                    .observeOnMain()
                    .doOnNext { event ->
                        if (event is Section.SectionLoadState.Loading) {
                            refreshLayout.isRefreshing = true
                        } else if (event is Section.SectionLoadState.Finished ||
                            event is Section.SectionLoadState.Error
                        ) {
                            refreshLayout.isRefreshing = false
                        }
                    }
                    .subscribe(EmptyConsumer())
                childView = refreshLayout
                newDelegate = this
            }
        }
        // Applies to both UIs: every load error shows a short snackbar, and a non-fatal is logged
        // only when the error carries a throwable.
        LifecycleBinder.bind(section.stateEvents.toObservable(), childView)
            .filter { event -> event is Section.SectionLoadState.Error }
            .map { event -> event as Section.SectionLoadState.Error }
            .observeOnMain()
            .doOnNext { event ->
                showSnackbar(childView, activity, R.string.something_wrong_error_message, BaseTransientBottomBar.LENGTH_SHORT)
                event.throwable?.let {
                    CrashReporter.logNonFatal(it, "Error occurred during feed processing")
                }
            }
            .subscribe(EmptyConsumer())
        sectionContainer.addView(childView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The new delegate inherits isActive, so a section swapped in while the controller is
        // inactive stays inactive.
        newDelegate.setActive(isActive, fromActivityLifecycle = false)
        currentDelegate = newDelegate
    }

    private fun reloadSection(feedSection: Section, refreshLayout: RefreshLayout) {
        val usageEvent =
            UsageEventFactory.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, feedSection)
        usageEvent[UsageEvent.CommonEventData.target_id] = UsageEvent.TargetId.pull_down
        // The reload usage event is submitted before the update is attempted, whether or not it
        // starts.
        usageEvent.submit()
        if (!SectionActions.updateFeed(
                feedSection,
                false,
                feedSection.isRefreshable
            )
        ) {
            // When updateFeed returns false the spinner is cleared here; otherwise only the state
            // stream in showSection turns it off.
            refreshLayout.isRefreshing = false
        }
    }

    private fun openSubsectionFromBar(
        section: Section,
        subsections: List<ValidSectionLink>?,
        subsection: ValidSectionLink
    ) {
        // The section being left is removed from model.sectionNames before the tapped subsection
        // is shown.
        model.sectionNames.remove(section)
        val subsectionSection =
            FlipboardManager.instance.user.getSectionByLink(subsection)
        // Tabs chosen from inside the scrolling feed open in the scrolling UI, marked as
        // user-selected space subsections.
        showSection(subsectionSection, true, true, true, subsections = subsections)
    }

    private fun openSelectedSubsection(
        subsections: List<ValidSectionLink>?,
        selectedSubsection: ValidSectionLink
    ) {
        val subsectionSection =
            FlipboardManager.instance.user.getSectionByLink(selectedSubsection)
        // Same as openSubsectionFromBar but keeps the paged UI and leaves model.sectionNames
        // untouched.
        showSection(subsectionSection, true, true, false, subsections = subsections)
    }

    private fun restoreSection(savedState: Bundle?) {
        subsectionsBar.setSubsectionBarVisible(false)
        // Falls back to the space section itself with the bar hidden; isSpace is false so no
        // navFromSection is set, and the UI type follows spaceSection.isRefreshable.
        showSection(spaceSection, false, false, spaceSection.isRefreshable, savedState)
    }

    private fun hideLoading() {
        loadingView.visibility = View.GONE
        // Removing the view as well as hiding it means any later call finds it already detached,
        // which ViewGroup.removeView treats as a no-op.
        rootView.removeView(loadingView)
    }

    private fun onFlipProgressChanged(progress: Float, fromPage: Int, toPage: Int) {
        // Snap values close to either end to exactly 0 or 1.
        val clampedProgress = when {
            progress < 0.001 -> 0f
            progress > 0.999 -> 1f
            else -> progress
        }
        // Flipping back toward page 0 counts as open until progress reaches exactly 1; flipping
        // away from page 0 counts as open once progress leaves 0. A progress of 0.0005 from page 0
        // snaps to 0 and reports closed.
        if (toPage == 0) {
            onFlipOpenStateChanged?.invoke(clampedProgress != 1f)
        } else if (fromPage == 0) {
            onFlipOpenStateChanged?.invoke(clampedProgress != 0f)
        }
    }

    private fun onPageSelected(position: Int, isAnimating: Boolean) {
        // Settling on the first page without animation reports closed, covering selections that
        // produce no flip progress.
        if (!isAnimating && position == 0) {
            onFlipOpenStateChanged?.invoke(false)
        }
        if (position > 0) {
            // The pad flip view is only registered past the first page; on page 0 it is cleared.
            activity.setPadFlipView((currentDelegate as? SectionPageController)?.flipView)
        } else {
            activity.setPadFlipView(null)
        }
    }

    override val savedState: Bundle?
        get() = currentDelegate?.savedState

    override val isUndoShowing: Boolean
        get() = currentDelegate?.isUndoShowing ?: true

    override val canReturnToTop: Boolean
        get() = isNglEnabled

    override val section: Section?
        get() = currentSection

    override fun scrollToPosition(position: Int) {
        currentDelegate?.scrollToPosition(position)
    }

    override fun returnToTopOfFeed(showUndoSnackbar: Boolean) {
        currentDelegate?.returnToTopOfFeed(showUndoSnackbar)
    }

    override val items: List<FeedItem>?
        get() = currentDelegate?.items

    override fun setActive(active: Boolean, fromActivityLifecycle: Boolean) {
        isActive = active
        // Stored first so the next delegate built by showSection receives the same state.
        currentDelegate?.setActive(active, fromActivityLifecycle)
    }

    override fun dismissUndo() {
        currentDelegate?.dismissUndo()
    }

    class ParcelableHolder {
        var state: Parcelable? = null
    }

    override fun onCreate(savedState: Bundle?) {
        // Receives the fetched space sections from updateFeeds; the handler below reads them on
        // the main thread.
        val subsectionsSubject =
            b_2.V0<List<Section>>().toSerialized()
        val lifecycleSubscription =
            LifecycleBinder.bind(subsectionsSubject, activity)
                .observeOnMain()
                .doOnNext { subsections ->
                    val subsectionLinks = subsections.firstOrNull()
                        ?.sidebarGroups
                        ?.firstOrNull { group -> group.renderHints.any { it.type == "tabs" } }
                        ?.items
                        ?.mapNotNull { it.toValidSectionLink() }
                    val firstSubsection = subsectionLinks?.firstOrNull()
                    // Three outcomes: tabs with NGL forced or enabled use the scrolling UI, tabs
                    // otherwise use the paged UI with the tab list, and no tabs falls back to the
                    // space section.
                    when {
                        subsectionLinks != null && firstSubsection != null
                        && (AppSettings.instance().forceNglForTopicSpaces || canReturnToTop) -> {
                            if (isInHomeCarousel) {
                                // In the carousel the bar shows the tabs with the first selected;
                                // a tap opens that tab in the scrolling UI without passing the tab
                                // list.
                                subsectionsBar.setSubsections(
                                    subsectionLinks,
                                    firstSubsection.remoteId,
                                    savedStateHolder
                                ) { subsection ->
                                    val carouselSubsectionSection =
                                        FlipboardManager.instance.user
                                            .getSectionByLink(subsection)
                                    showSection(
                                        carouselSubsectionSection,
                                        true,
                                        true,
                                        true
                                    )
                                }
                                // Showing the first tab waits for the bar's first layout, because
                                // the scrolling page and scroll listener both depend on the bar
                                // height.
                                if (!subsectionsBar.isLaidOut || subsectionsBar.isLayoutRequested) {
                                    subsectionsBar.addOnLayoutChangeListener(object :
                                        View.OnLayoutChangeListener {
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
                                            // Removed on the first callback so later layout passes
                                            // do not rebuild the section.
                                            v.removeOnLayoutChangeListener(this)
                                            val carouselSubsectionSection =
                                                FlipboardManager.instance.user
                                                    .getSectionByLink(firstSubsection)
                                            showSection(
                                                carouselSubsectionSection,
                                                true,
                                                false,
                                                true
                                            )
                                        }
                                    })
                                } else {
                                    val carouselSubsectionSection =
                                        FlipboardManager.instance.user
                                            .getSectionByLink(firstSubsection)
                                    showSection(carouselSubsectionSection, true, false, true)
                                }

                            } else {
                                // Outside the carousel the bar stays hidden and the tab list is
                                // passed into the feed instead.
                                subsectionsBar.setSubsectionBarVisible(false)
                                val carouselSubsectionSection =
                                    FlipboardManager.instance.user
                                        .getSectionByLink(firstSubsection)
                                showSection(
                                    carouselSubsectionSection,
                                    true,
                                    false,
                                    true,
                                    subsections = subsectionLinks
                                )
                            }
                        }
                        // Tabs exist but NGL is off: the first tab opens in the paged UI with the
                        // bar hidden.
                        subsectionLinks != null && firstSubsection != null -> {
                            subsectionsBar.setSubsectionBarVisible(false)
                            val subsectionSection =
                                FlipboardManager.instance.user
                                    .getSectionByLink(firstSubsection)
                            showSection(
                                subsectionSection,
                                true,
                                false,
                                false,
                                subsections = subsectionLinks
                            )
                        }
                        else -> restoreSection(savedState)
                    }
                }
        // The loading view is removed when this stream terminates or is disposed.
        lifecycleSubscription.doFinally { hideLoading() }
            .subscribe(EmptyConsumer())
        var usingExistingSubsections = false
        if (savedState == null) {
            // Without saved state a fresh fetch is requested, with results pushed into
            // subsectionsSubject; the return value says whether subsection handling will take
            // over.
            usingExistingSubsections = SectionActions.updateFeeds(
                listOf(spaceSection), true,
                spaceSection.isRefreshable, 0,
                updateSubject = subsectionsSubject, activity = activity
            )
        } else {
            // With saved state no fetch is made, so the spinner is hidden immediately and the
            // section is restored from the bundle.
            loadingView.visibility = View.GONE
        }
        if (!usingExistingSubsections) {
            // The space section is shown at once; if subsections arrive later, showSection
            // replaces it.
            restoreSection(savedState)
        }
    }

    override fun onDestroy() {
        // Only the current delegate is destroyed; earlier ones were already destroyed in
        // showSection.
        currentDelegate?.onDestroy()
    }

}
