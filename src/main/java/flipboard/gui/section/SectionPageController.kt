package flipboard.gui.section

import ads.SectionActionHandler
import ads.reporting.ScrollToTopUndoable
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import app.compose.flip.ItemFlipCompose
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.section.item.StatusItemViewContract
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.TopicSpaceController
import flipboard.util.UserActions
import usage.UsageEvents

/**
 * A section shown as flipped pages: its items laid out into template pages ([SectionPaginator])
 * and turned one at a time in a [FlipView] ([SectionViewAdapter] makes each page's view).
 * The topic space and the home carousel show a section this way when it does not scroll.
 */
class SectionPageController(
    private val navFrom: String,
    /** The section this one is a subsection of (a topic space), when it is one. */
    private val parentSection: Section?,
    navFromSection: Section?,
    navFromItem: FeedItem?,
    /** The pages carry the section's toolbar in their header. */
    private val hasToolbar: Boolean,
    private val feedSection: Section,
    private val subsections: List<ValidSectionLink>?,
    private val subsectionsBarState: TopicSpaceController.ParcelableHolder?,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    /** The page headers offer to follow the section. */
    private val followButtonEnabled: Boolean,
    /** The section's items start on the first page; no cover page is made of them. */
    private val suppressCover: Boolean,
    private val launchedFromOtherApp: Boolean,
    /** Opened from a topic space or a carousel of sections, rather than on its own. */
    openedFromTopicSpace: Boolean,
    private val isInHomeCarousel: Boolean,
    private val openSocialCard: Boolean,
    /** Usage is logged as for a vertical carousel of packages rather than as flip pages. */
    isCarouselStyle: Boolean,
    private val activity: FlipboardActivity,
) : ScrollToTopUndoable {

    private val usageTracker = SectionViewUsageTracker(
        isCarouselStyle = isCarouselStyle,
        isCuratedItem = openedFromTopicSpace,
        parentSection = parentSection,
        navFromSection = navFromSection,
        navFromItem = navFromItem,
    )

    /** The flipped pages. */
    val flipView: FlipView = FlipView(activity)

    /** What the screen shows: the flipped pages. */
    val view: View get() = flipView

    private val paginator = SectionPaginator(
        feedSection,
        { groups ->
            adapter.groups = groups
            fetchShownActivity()
        },
        suppressCover,
        activity,
        isInHomeCarousel,
        usageTracker,
        navFrom,
        openSocialCard,
    )

    /** What a tap on the pages does: the section feed's own actions (open an item, flip, share ...). */
    private val actionHandler = SectionActionHandler(
        activity, parentSection, feedSection, onSubsectionSelected, null, navFromItem, null, navFrom, null
    )

    private val adapter: SectionViewAdapter = SectionViewAdapter(
        activity, feedSection, parentSection, subsections, subsectionsBarState, onSubsectionSelected,
        // A tap on an item's view opens the item, as a tap in the feed does.
        View.OnClickListener { view ->
            (view as? StatusItemViewContract)?.item?.toValidItem()?.let { actionHandler.handleItemClick(it, view, "layout") }
        },
        Toolbar.OnMenuItemClickListener { item -> onToolbarMenuItemClick(item) },
        View.OnClickListener { activity.onBackPressedDispatcher.onBackPressed() },
        // The section's title opens the subsection picker, as the feed's title does.
        View.OnClickListener { SubsectionPicker(activity, feedSection, parentSection, subsections, onSubsectionSelected).show() },
        { },
        navFrom, hasToolbar, followButtonEnabled, launchedFromOtherApp, usageTracker, isInHomeCarousel,
        { group -> paginator.removeAdsFromFlippedGroup(group) },
    )

    private var active = false
    private var undoShowing = false

    init {
        flipView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        flipView.adapter = adapter
        flipView.setOnPageSelectedListener { position, isAnimating ->
            if (isAnimating) {
                paginator.onPageSelected(position)
            } else {
                paginator.onPageLanded(position)
                fetchShownActivity()
                // Back on the first page the offer to go back is over.
                if (position == 0) undoShowing = false
            }
        }
        flipView.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            paginator.setViewSize(right - left, bottom - top)
        }
    }

    override fun onCreate(savedState: Bundle?) {
        paginator.start(savedState?.getBundle(KEY_PAGINATOR))
        savedState?.getInt(KEY_PAGE, 0)?.takeIf { it > 0 }?.let { page ->
            flipView.post { flipView.setCurrentItem(page, false) }
        }
    }

    override val savedState: Bundle
        get() = Bundle().apply {
            putBundle(KEY_PAGINATOR, paginator.saveState())
            putInt(KEY_PAGE, flipView.currentItem)
        }

    override fun onDestroy() {
        paginator.destroy()
    }

    /** Flipped pages can always be turned back to the first. */
    override val canReturnToTop: Boolean get() = true

    override val section: Section get() = feedSection

    /** True while the first page is shown: there is nothing to go back to. */
    override val isUndoShowing: Boolean get() = undoShowing || flipView.currentItem == 0

    override val items: List<FeedItem> get() = paginator.groups.flatMap { it.items }

    override fun scrollToPosition(scrollTo: Int) {
        undoShowing = false
        flipView.setCurrentItem(scrollTo, true)
    }

    override fun setActive(active: Boolean, fromActivityLifecycle: Boolean) {
        this.active = active
        paginator.entered = active
    }

    override fun dismissUndo() {
        undoShowing = false
    }

    override fun returnToTopOfFeed(showUndoSnackbar: Boolean) {
        val page = flipView.currentItem
        if (page == 0) return
        flipView.setCurrentItem(0, true)
        if (showUndoSnackbar) {
            undoShowing = showUndoSnackbar(flipView, page) != null
        }
    }

    /**
     * The pages' toolbar menu (R.menu.section_screen; the page shows the entries that apply and
     * answers its share button itself): each entry does what the feed's own menu does for it.
     */
    private fun onToolbarMenuItemClick(item: MenuItem): Boolean {
        val section = feedSection
        when (item.itemId) {
            R.id.section_to_top -> returnToTopOfFeed(false)
            R.id.section_flip_into -> actionHandler.openSectionList("layout_nav_bar")
            R.id.section_create_flip -> {
                UsageEvents.createComposeEvent(section, null, "flip_compose").submit()
                activity.startActivity(ItemFlipCompose.intentFromSection(activity, section, "layout_nav_bar"))
            }
            R.id.section_unfollow -> FlipboardManager.instance.currentUser.unfollowSection(section, true, navFrom)
            R.id.section_remove_self_as_contributor -> tryRemoveSelfFromContributors(activity, section)
            R.id.section_mute_user -> section.meta.profileSectionLink?.let { UserActions.muteUser(activity, it) }
            R.id.section_block_user_toggle -> UserActions.toggleBlockUser(section, activity)
            R.id.section_report_user -> section.userId?.let { UserActions.Reporting.flagUser(activity, it, section.meta.authorUsername, section) }
            R.id.section_view_on_web -> section.meta.sourceURL?.let { actionHandler.openUrl(it) }
            else -> return false
        }
        return true
    }

    /** The items of the page shown (and the next) get their likes and comments from the server. */
    private fun fetchShownActivity() {
        val groups = adapter.groups
        val page = flipView.currentItem
        FlipboardManager.instance.fetchActivity(groups.drop(page).take(2).flatMap { it.items })
    }

    private companion object {
        const val KEY_PAGINATOR = "section_paginator"
        const val KEY_PAGE = "section_page"
    }
}
