/*
 * Builds a home screen of five tab pages stacked in a ViewFlipper, with a row of bottom buttons,
 * one per page, both filled in the same order from pagesByIndex. Taps, back presses and
 * navigateToPage all go through selectPage. When the page changes, selectPage deselects the old
 * button, calls onExit, stores the index in the shared model, calls onEnter and flips the shown
 * child. When the page is already shown, it runs that presenter's reselect action instead. The
 * model's targetPageIndex picks the first page and is rewritten on each switch, and the
 * notification count drives a dot on button 3.
 */
package flipboard.gui

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper

import ads.reporting.ProfilePageView

import app.settings.ExperimentalSettingsFragment
import app.toc.TocView

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

import notifications.NotificationsPresenter

import search.SearchPresenter

/**
 * Homepage UI with bottom tab navigation: Home, Following, Search, Notifications, Profile.
 * Uses a ViewFlipper for page switching.
 */
class BottomNavUi(
    activity: FlipboardActivity,
    private val model: HomeCarouselActivity.CarouselState,
    homeCarouselPresenter: HomeCarouselView, // presenter for home page
    initialTargetSubTabId: String?,
    initialNavFrom: String
) {

    /**
     * Inflated with no parent, so the host must attach it through getRootView.
     */
    @SuppressLint("InflateParams")
    private val rootView: View =
        LayoutInflater.from(activity).inflate(R.layout.bottom_nav_ui, null)

    /**
     * Property initializers run in declaration order, so these lookups must stay below rootView,
     * and every page entry must stay below bottomNavContainer.
     */
    private val pageFlipper: ViewFlipper =
        rootView.findViewById(R.id.bottom_nav_ui_view_flipper)
    private val bottomNavContainer: ViewGroup =
        rootView.findViewById(R.id.bottom_nav_ui_bottom_nav)

    // All other constructor parameters keep their defaults. The custom feeds tab shows while the
    // Labs switches list custom feeds in the TOC (read as home is built: they ask for a restart).
    private val tocPresenter: TocView = TocView(
        activity,
        model,
        showHeader = true,
        showCustomFeedsTab = ExperimentalSettingsFragment.isShowCustomFeedsInToc()
    )
    private val searchPresenter: SearchPresenter = SearchPresenter(activity, pageFlipper)
    /**
     * pagesByIndex reads notificationsPage while the object is built, which creates this
     * presenter, so it exists once the constructor finishes.
     */
    private val notificationsPresenter: NotificationsPresenter by lazy { createNotificationsPresenter(activity) }
    private val profilePresenter: ProfilePageView = ProfilePageView(activity)

    private val homePage = PageEntry(
        key = "home",
        presenter = homeCarouselPresenter,
        navItem = BottomNavItem(activity, bottomNavContainer, R.drawable.ic_bottom_nav_home, R.string.home_title)
    )

    private val tocPage = PageEntry(
        key = "toc",
        presenter = tocPresenter,
        navItem = BottomNavItem(activity, bottomNavContainer, R.drawable.ic_bottom_nav_toc, R.string.following_title)
    )

    private val searchPage = PageEntry(
        key = "search",
        presenter = searchPresenter,
        navItem = BottomNavItem(activity, bottomNavContainer, R.drawable.ic_bottom_nav_search, R.string.explore_page_name)
    )

    private val notificationsPage: PageEntry by lazy { createNotificationsPage(activity) }

    private val profilePage = PageEntry(
        key = "profile",
        presenter = profilePresenter,
        navItem = BottomNavItem(activity, bottomNavContainer, R.drawable.ic_bottom_nav_profile, R.string.profile)
    )

    /**
     * Keys double as ViewFlipper child positions and button order: mapOf keeps insertion order and
     * init adds views in that order, so key N is child N. The code also relies on 0 being home and
     * 3 being notifications.
     */
    private val pagesByIndex: Map<Int, PageEntry> = mapOf(
        0 to homePage,
        1 to tocPage,
        2 to searchPage,
        3 to notificationsPage,
        4 to profilePage
    )

    /**
     * Home is only a starting value: init replaces it through selectPage without calling onExit on
     * it.
     */
    private var selectedPage: PageEntry = pagesByIndex.values.first()

    init {
        pagesByIndex.forEach { (pageIndex, page) ->
            pageFlipper.addView(page.presenter.view)
            val navItemView = page.navItem.view
            navItemView.setOnClickListener {
                onPageClick(page, this, pageIndex, it)
            }
            bottomNavContainer.addView(navItemView)
        }

        // Any index other than 0 to 4 makes requireNotNull throw an IllegalArgumentException.
        val initialPageIndex = model.targetPageIndex
        val initialPage = requireNotNull(pagesByIndex[initialPageIndex]) { "Invalid page index: $initialPageIndex" }
        selectPage(
            newSelectedPageIndex = initialPageIndex,
            newSelectedPage = initialPage,
            isDuringInitialization = true,
            targetSubTabId = initialTargetSubTabId,
            navFrom = initialNavFrom
        )

        // Each new count toggles the dot on the notifications button.
        NotificationCountObserver.observe(activity) { count ->
            onNotificationsCountChanged(count)
        }
    }

    /**
     * Example: on Following, tapping Search logs method "search" and nav_from "toc". Tapping the
     * page already shown logs nothing, but still reaches selectPage, which takes the reselect
     * path.
     */
    private fun onPageClick(page: PageEntry, bottomNav: BottomNavUi, targetPageIndex: Int, view: View) {
        if (page != bottomNav.selectedPage) {
            val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
            event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.home_tab
            event[UsageEvent.CommonEventData.method] = page.key
            event[UsageEvent.CommonEventData.nav_from] = bottomNav.selectedPage.key
            event.submit(true)
        }

        selectPage(
            newSelectedPageIndex = targetPageIndex,
            newSelectedPage = page,
            isDuringInitialization = false,
            targetSubTabId = null,
            navFrom = null
        )
    }

    /**
     * Updates the notifications badge when the notifications count changes.
     */
    private fun onNotificationsCountChanged(count: Int) {
        // Any count of zero or less hides the dot.
        pagesByIndex[3]?.navItem?.setDotVisible(count > 0)
    }

    private fun createNotificationsPage(activity: FlipboardActivity): PageEntry {
        return PageEntry(
            key = "notifications",
            presenter = notificationsPresenter,
            navItem = BottomNavItem(
                activity,
                bottomNavContainer,
                R.drawable.ic_bottom_nav_notifications,
                R.string.content_guide_notifications_section_display_name
            )
        )
    }

    private fun createNotificationsPresenter(activity: FlipboardActivity): NotificationsPresenter {
        return NotificationsPresenter(activity)
    }

    /**
     * Home's back-press result is dropped here. From a tap, targetSubTabId is null, so the tab
     * presenters get null.
     */
    private fun handleReselect(page: PageEntry, targetSubTabId: String?) {
        when (val presenter = page.presenter) {
            is HomeCarouselView -> presenter.handleBackPress()
            is TocView -> presenter.selectSubTab(targetSubTabId)
            is SearchPresenter -> presenter.selectSubTab(targetSubTabId)
            is NotificationsPresenter -> presenter.selectSubTab(targetSubTabId)
            is ProfilePageView -> presenter.refreshContent()
        }
    }

    private fun selectPage(
        newSelectedPageIndex: Int,
        newSelectedPage: PageEntry,
        isDuringInitialization: Boolean,
        targetSubTabId: String?,
        navFrom: String?
    ) {
        // During init the full switch runs even when the initial page is the home starting value,
        // so home still gets onEnter and a selected button.
        if (isDuringInitialization || newSelectedPage != selectedPage) {
            selectedPage.navItem.setSelected(false)

            if (!isDuringInitialization) {
                // Skipped during init because no page has been entered yet.
                selectedPage.presenter.onExit()
            }

            this.selectedPage = newSelectedPage
            // Writing back keeps the shared model pointing at the page shown.
            model.targetPageIndex = newSelectedPageIndex
            newSelectedPage.navItem.setSelected(true)
            // Taps pass a null navFrom, so they always report "bottom_nav".
            newSelectedPage.presenter.onEnter(targetSubTabId, navFrom ?: BOTTOM_NAV_NAV_FROM)
            // Works because each map key equals the page's child position in the flipper.
            pageFlipper.displayedChild = newSelectedPageIndex
        } else {
            handleReselect(selectedPage, targetSubTabId)
        }
    }

    fun getRootView(): View = rootView

    /** The screen is going away: every page lets go of what it holds. */
    fun onDestroy() {
        // Runs release on all five presenters, whether or not they were ever shown.
        pagesByIndex.values.forEach { it.presenter.release() }
    }

    fun onResume() {
    }

    /**
     * Only home and notifications give feed items; the other pages yield null.
     */
    fun getCurrentFeedItems(): List<FeedItem>? {
        val presenter = selectedPage.presenter
        return when (presenter) {
            is HomeCarouselView -> presenter.feedItems
            is NotificationsPresenter -> presenter.feedItems
            else -> null
        }
    }

    /**
     * Home reports its current section id rather than a fixed page name.
     */
    fun getCurrentPageUsageName(): String {
        val presenter = selectedPage.presenter
        return when (presenter) {
            is HomeCarouselView -> presenter.currentSectionId
            is TocView -> "bottom_nav_page_toc"
            is SearchPresenter -> "bottom_nav_page_search"
            is NotificationsPresenter -> "bottom_nav_page_notifications"
            is ProfilePageView -> "bottom_nav_page_profile"
            else -> "bottom_nav_page_unknown"
        }
    }

    fun getCurrentSection(): Section? {
        val presenter = selectedPage.presenter
        return when (presenter) {
            is HomeCarouselView -> presenter.currentSection
            is NotificationsPresenter -> presenter.currentSection
            else -> null
        }
    }

    /**
     * On home, the result comes from home's own back handling. On any other page, back jumps to
     * home and always counts as handled.
     */
    fun onBackPressed(): Boolean {
        val presenter = selectedPage.presenter

        return if (presenter is HomeCarouselView) {
            presenter.handleBackPress()
        } else {
            pagesByIndex[0]?.let { selectPage(0, it, false, null, null) }
            true
        }
    }

    /**
     * Navigate to a specific page by index.
     */
    fun navigateToPage(targetPageIndex: Int, targetSubTabId: String?, navFrom: String?) {
        // An unknown index is ignored without error, unlike the constructor, which throws.
        pagesByIndex[targetPageIndex]?.let { page ->
            selectPage(
                newSelectedPageIndex = targetPageIndex,
                newSelectedPage = page,
                isDuringInitialization = false,
                targetSubTabId = targetSubTabId,
                navFrom = navFrom
            )
        }
    }

    /**
     * Hands the profile button's view to the caller's check and returns its answer.
     */
    fun tryShowProfileEdu(tryShowEdu: (View) -> Boolean): Boolean {
        return tryShowEdu.invoke(profilePage.navItem.view)
    }

    fun getTocTabView(): View {
        return tocPage.navItem.view
    }

    /**
     * Not a data class, so the equality checks in selectPage and onPageClick compare instances.
     */
    private class PageEntry(
        val key: String,
        val presenter: TabContent,
        val navItem: BottomNavItem
    )

    private class BottomNavItem(
        activity: Context,
        parent: ViewGroup,
        iconRes: Int,
        contentDescriptionRes: Int
    ) {
        /**
         * Inflated against the parent for layout params but not attached; init adds it to the
         * container.
         */
        val view: View = LayoutInflater.from(activity).inflate(R.layout.bottom_nav_view, parent, false)
        private val icon: ImageView = view.findViewById(R.id.bottom_nav_view_icon)
        private val dot: View = view.findViewById(R.id.bottom_nav_view_dot)
        private val bottomLine: View = view.findViewById(R.id.bottom_nav_view_bottom_line)

        init {
            icon.setImageResource(iconRes)
            // Unselected buttons are dimmed to this alpha, the same value setSelected(false)
            // restores.
            icon.alpha = 0.32f
            icon.contentDescription = activity.getString(contentDescriptionRes)
        }

        fun setSelected(selected: Boolean) {
            icon.isSelected = selected
            icon.alpha = if (selected) 1f else 0.32f
            // INVISIBLE rather than GONE keeps the line's space, so the button keeps its size
            // either way.
            bottomLine.visibility = if (selected) View.VISIBLE else View.INVISIBLE
        }

        fun setDotVisible(visible: Boolean) {
            dot.visibility = if (visible) View.VISIBLE else View.GONE
        }

    }

    companion object {
        /**
         * Default nav_from given to onEnter whenever the caller passes null.
         */
        private const val BOTTOM_NAV_NAV_FROM = "bottom_nav"
    }
}
