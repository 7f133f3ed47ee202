/*
 * Builds the pages of a flippable section feed: the pager adapter turns each Group in groups into
 * a page view, and its companion turns each FeedItem into an item view. instantiateItem calls
 * getPageForGroup, which chooses the page class from the group's load state, its ad and its item
 * types. For an ordinary page, getPageForGroup calls createItemView once per item and then adjusts
 * page-level flags such as fullBleed from each item's type. createItemView picks a view by the
 * first matching condition in a fixed order and calls itself for round-up and activity items. The
 * adapter holds two pieces of shared state: a set of hidden ids filled from following-change
 * events, and a toolbar pool that page headers borrow from and that destroyItem refills.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.PagerAdapter
import ads.CrashReporter
import ads.ItemListUtils
import invites.DiskCache
import com.flipboard.data.models.ValidSectionLink
import community.FollowDiscoveryListItemHolder
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.flip.FlipView
import flipboard.gui.FLTextIntf
import flipboard.gui.section.item.ActivityItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.AlbumItemView
import flipboard.gui.section.item.AudioView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.gui.section.item.DiscoModItemView
import flipboard.gui.section.item.StoryboardHeroItemView
import flipboard.gui.section.item.StoryboardSectionItemView
import flipboard.gui.section.item.ImageItemViewPhone
import flipboard.gui.section.item.ImageItemViewTablet
import flipboard.gui.section.item.PageboxSignupItemView
import flipboard.gui.section.item.ListItemView
import flipboard.gui.section.item.PageboxGrid
import flipboard.gui.section.item.PageboxList
import flipboard.gui.section.item.PageboxPaginatedCarousel
import flipboard.gui.section.item.PostItemEnumeratedView
import flipboard.gui.section.item.StoryboardVideoItemView
import flipboard.gui.section.item.RateMeItemView
import flipboard.gui.section.item.SectionLinkItemView
import flipboard.gui.section.item.StatusItemView
import flipboard.gui.section.item.RecommendedMagazinesItemView
import flipboard.gui.section.item.VideoGroupItemView
import flipboard.gui.section.item.VideoAdItemView
import flipboard.gui.MraidAdItemView
import flipboard.gui.section.item.ItemLayout
import flipboard.gui.section.item.ItemViewHolder
import flipboard.gui.section.item.H264VideoItemView
import flipboard.gui.section.item.FeedItemPostView
import flipboard.gui.section.item.PostTabletItemView
import flipboard.gui.section.item.RoundUpItemView
import flipboard.gui.section.item.StatusItemViewContract
import flipboard.gui.section.item.StoryboardSlideItemView
import flipboard.gui.section.item.StoryboardCoverItemView
import flipboard.gui.section.item.PostVideoItemView
import flipboard.gui.section.item.VenetiaNotesItemView
import flipboard.json.JsonParser
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.invalidInvite
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.FollowingChangedEvent
import flipboard.service.User
import flipboard.space.TopicSpaceController
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.util.Logger
import lifecycle.bind
import app.sectioncover.SectionCover
import ui.ColorParser
import util.DeviceInfo
import toolbox.ToolbarPool

/**
 * Pager adapter for one section's pages. The listeners and flags it receives are passed through to
 * each page's header and items. parentSection, when set, takes the place of section in deciding
 * how the first page is styled.
 */
class SectionViewAdapter(private val activity: FlipboardActivity,
                         private val section: Section, private val parentSection: Section?, private val subsections: List<ValidSectionLink>?,
                         private val subsectionsBarState: TopicSpaceController.ParcelableHolder?, private val onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
                         private val onClickListener: View.OnClickListener,
                         private val onMenuItemClickListener: Toolbar.OnMenuItemClickListener,
                         private val onUpClickListener: View.OnClickListener,
                         private val mastheadClickListener: View.OnClickListener,
                         private val onHorizontalPageChange: ()->Unit,
                         private val navFrom: String, private val hasToolbar: Boolean,
                         private val followButtonEnabled: Boolean, private val launchedFromOtherApp: Boolean,
                         private val sectionViewUsageTracker: SectionViewUsageTracker?,
                         private val inHomeCarousel: Boolean,
                         private val sectionPageDestroyed: (Group)->Unit): PagerAdapter() {
    /**
     * Assigning a new list stores it and then notifies the pager. The pager then asks
     * getItemPosition about every live page, and any page whose group is missing from the new list
     * is destroyed and built again.
     */
    var groups: List<Group> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Holds the remote ids of sections from FollowingChangedEvents. getPageForGroup marks an item
     * as hidden when its id is in this set. The pager is not notified when the set changes, so
     * only pages built afterwards show the hidden placeholder.
     */
    private val hiddenItemIds = mutableSetOf<String>()
    /**
     * Shared by every page this adapter builds: updateHeader receives it, and destroyItem returns
     * toolbars to it.
     */
    private val toolbarPool = ToolbarPool(6)

    init {
        // The subscription is tied to the activity through bind. Any event that is not a
        // FollowingChangedEvent, or that has no section or remoteId, is ignored by the safe calls.
        User.globalEvents().bind(activity).subscribe {
            (it as? FollowingChangedEvent)?.section?.remoteId?.let { sectionId ->
                hiddenItemIds.add(sectionId)
            }
        }
    }

    /**
     * The page is removed first so that its views are detached. Toolbar recycling and the
     * destroyed callback run only when the page object is a bare SectionPageView; the wrapper
     * built for the first home-carousel page is only removed from the container.
     */
    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as ViewGroup)
        if (page is SectionPageView) {
            val header = page.headerView
            header?.toolbar?.let {
                header?.removeView(it)
                // A toolbar goes back to the pool only once it has no parent, so that another
                // header can add it later. If it still has a parent, that parent's class is
                // reported and the toolbar is not pooled.
                if (it.parent == null) {
                    toolbarPool.release(it)
                } else {
                    CrashReporter.logNonFatal(IllegalStateException("Toolbar still had a parent"), "Parent was a " + (it.parent?.javaClass))
                }
            }
            // The callback is posted to the container's queue, so it runs after the pager's
            // destroyItem call has returned rather than inside it.
            container.post {
                sectionPageDestroyed(page.group)
            }
        }
    }

    override fun getCount() = groups.size

    override fun getItemPosition(page: Any): Int {
        // Accepts the page itself, a ViewGroup whose first child is the page, or the home-carousel
        // wrapper whose inner layout holds the page after the subsections bar. Anything
        // else returns POSITION_NONE, which makes the ViewPager destroy the page and instantiate
        // it again.
        val position = (page as? SectionPageView) ?: (page as? ViewGroup)?.let {
            // The fallback path handles the home-carousel wrapper. The FrameLayout's child 0 is
            // the vertical LinearLayout, and that layout's child 1 is the page, because child 0 is
            // the subsections bar.
            it.getChildAt(0) as? SectionPageView ?: (it.getChildAt(0) as? ViewGroup)?.getChildAt(1) as? SectionPageView
        }
        return if (position == null) {
            PagerAdapter.POSITION_NONE
        } else {
            // indexOf uses Group equality. A found group tells the pager the page's new index; -1
            // becomes POSITION_NONE, so the page is rebuilt.
            groups.indexOf(position.group).takeIf { it >= 0 } ?: PagerAdapter.POSITION_NONE
        }
    }

    @SuppressLint("InflateParams")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The adapter requires a FlipView container, because preparePage is called on it below;
        // any other container throws ClassCastException.
        val flipView = container as FlipView

        val group = groups[position]
        val page: SectionPageView = run {
            // The header is only shown with a toolbar, when some item is not an mraid item and no item is a full-bleed mraid.
            val hideHeader = !(hasToolbar && group.items.any { it.type != "mraid" } && group.items.none { it.isMraidFullBleed })
            // This is stored on the group before the page is built, because getPageForGroup reads
            // group.hideHeader into each item's hasOpaqueHeader flag. For example, with a toolbar
            // and items [mraid, post] where neither is full-bleed mraid, hideHeader is false; with
            // items that are all mraid, it is true.
            group.hideHeader = hideHeader
            // A FAVORITE_COVER group is passed on as isHomeCarouselCover, which changes which post
            // and storyboard views createItemView picks.
            val coverPage = group.pageType === Group.LoadState.FAVORITE_COVER

            getPageForGroup(activity, section, parentSection, group, coverPage, hiddenItemIds,
                    onClickListener, onHorizontalPageChange, sectionViewUsageTracker, navFrom)
        }

        (parentSection ?: section).let {
            if (position == 0) {
                if (it.isProfile()) {
                    page.setProfilePage()
                } else if (it.isMagazine()) {
                    page.magazineCoverPage = true
                } else if (it.isPrivateProfileVisible) {
                    page.setMutedPage()
                } else if (it.isForYou()) {
                    page.setCoverPage()
                } else if (section.isTopic && !inHomeCarousel) {
                    // The paginator left room on a topic's first page for the topic's header (in
                    // the home carousel the first page is the section's cover).
                    page.setTopicPage()
                }
            }
        }

        // Set for every page, so a page built earlier at position 0 and rebuilt at another index
        // loses the flag.
        page.firstPageInFeed = position == 0

        // The object returned to the pager is either the page or a wrapper. Only the first page in
        // the home carousel is wrapped: a FrameLayout holds a vertical LinearLayout (subsections
        // bar above, page filling the rest) and a SectionCoverOverlay drawn on top.
        val outsideView = if (inHomeCarousel && position == 0) {

            val subsectionsBar = TopicSpaceSubsectionsBar(activity)
            // The bar is visible only when there is at least one subsection; a null list counts as
            // empty.
            subsectionsBar.setSubsectionBarVisible(subsections.isNullOrEmpty()==false)

            val relativeLayout = FrameLayout(activity)
            val linearLayout = LinearLayout(activity).apply {
                // The top padding keeps the bar and page below the home carousel's title bar.
                setPadding(0, resources.getDimensionPixelSize(R.dimen.home_carousel_title_bar_height), 0, 0)
                orientation = LinearLayout.VERTICAL
                subsections?.let {
                    subsectionsBar.setShowUnderline(false)
                    // The bar receives the current section's remoteId and the saved bar state. A
                    // tap is forwarded to onSubsectionSelected, and when that is null the tap does
                    // nothing.
                    subsectionsBar.setSubsections(it, section.remoteId,subsectionsBarState) {
                        onSubsectionSelected?.invoke(it)
                    }
                }
                addView(subsectionsBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                // A height of 0 with weight 1 makes the page take all the height the bar leaves.
                addView(page, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            }
            relativeLayout.addView(linearLayout)

            // The overlay is added after the LinearLayout, and FrameLayout draws later children
            // above earlier ones, so the overlay sits over the page.
            relativeLayout.addView(
                    SectionCoverOverlay(activity).apply {
                        bindSection(this@SectionViewAdapter.section, group.template.allowOverlayLogo)
                    }
            )

            relativeLayout
        } else {
            // No header is set up for a magazine's first page while it is still loading. Because
            // the wrapper path never reaches this call, the carousel's first page never takes a
            // toolbar from the pool.
            if (!((parentSection ?: section).isMagazine() && position == 0 && group.pageType === Group.LoadState.LOADING)) {
                page.updateHeader(mastheadClickListener, onMenuItemClickListener, onUpClickListener,
                        launchedFromOtherApp, followButtonEnabled, toolbarPool, subsections, subsectionsBarState, onSubsectionSelected)
            }
            page
        }

        // Items are refreshed only after the header and all page flags are set, so the refresh
        // sees the final state.
        page.refreshItems()

        // Evaluates to false only for position 0 inside the home carousel; every other page passes
        // true.
        val neverFullBleed = !inHomeCarousel || position > 0
        flipView.preparePage(outsideView, neverFullBleed)

        // The returned object is what isViewFromObject, getItemPosition and destroyItem later
        // receive, so for the carousel's first page it is the FrameLayout wrapper.
        return outsideView
    }

    /**
     * instantiateItem returns the view itself as the key, so the key and the view are compared
     * directly.
     */
    override fun isViewFromObject(view: View, page: Any) = view == page

    /**
     * Per-item layout hints built by getPageForGroup. positionInSection is the group's
     * firstItemDisplayNumber plus the item's index; for example, 5 plus 2 gives 7. itemsOnPage is
     * the template's item count, and positionInGroup is the raw index. hasOpaqueHeader is a var
     * because createItemView sets it for activity items before building their child view.
     */
    data class ItemViewFlags(val area: SectionPageTemplate.Area, val inverted: Boolean, var hasOpaqueHeader: Boolean, val positionInSection: Int, val itemsOnPage: Int, val positionInGroup: Int)

    companion object {

        /**
         * Picks the page class in this order: NO_CONTENT gives an invite or a loading placeholder,
         * LOADING gives an idle placeholder, an ad gives a full-bleed AdSectionView, and anything
         * else gives a SectionPageView filled item by item. It lives in the companion, so it needs
         * only the arguments it is given and no adapter instance.
         */
        fun getPageForGroup(activity: FlipboardActivity, section: Section, parentSection: Section?, group: Group, isHomeCarouselCover: Boolean,
                            hiddenItemSet: Set<String>, onClickListener: View.OnClickListener, onHorizontalPageChange: ()->Unit,
                            sectionViewUsageTracker: SectionViewUsageTracker?,
                            navFrom: String): SectionPageView {
            ItemListUtils.leaveBreadcrumb("SectionViewAdapter.getPageForGroup")

            if (group.pageType === Group.LoadState.NO_CONTENT) {
                // The invite is looked up in the disk cache by the section's remoteId and may be
                // null.
                val invite = DiskCache.instance.getInvite(section.remoteId)
                return if (section.isInvite && invite != null || invite == invalidInvite) {
                    InviteSectionView(activity, invite, section, parentSection, navFrom)
                } else {
                    SectionPlaceholderView(activity, section, parentSection, navFrom).also {
                        // Only the NO_CONTENT placeholder starts load(); the LOADING placeholder
                        // below is returned without it.
                        it.load()
                    }
                }
            } else if (group.pageType === Group.LoadState.LOADING) {
                return SectionPlaceholderView(activity, section, parentSection, navFrom)
            } else if (group.ad != null) {
                // Ad page.
                val ad = group.ad!!.ad
                val adView = AdSectionView(activity, group, section, parentSection, navFrom, ad)
                // The ad item is inflated without a root. It is bound to the group's ad holder and
                // takes its video info from the ad the page was built with.
                val adItemView = View.inflate(activity, R.layout.item_ad, null) as AdItemView
                adItemView.bindAsItem(section, group.ad)
                adItemView.videoInfo = adView.ad
                adView.addItemView(adItemView)
                return adView.apply {
                    fullBleed = true
                }
            } else {
                val page = SectionPageView(activity, group, section, parentSection, sectionViewUsageTracker, navFrom)
                val items = group.items
                var invertedPageBackground = false

                // Only the first type shared by all items sets a page kind; a page with mixed
                // types sets none. In Kotlin, all on an empty list is true, so a group with no
                // items is marked as an image page.
                if (items.all { it.type == "image" }) {

                    page.imagePage = true
                    // Only image pages on a tablet ask for an inverted background at this point.
                    invertedPageBackground = FlipboardManager.instance.isTablet

                } else if (items.all { it.type == "video" }) {

                    page.videoPage = true

                } else if (items.all { it.type == "section" }) {

                    page.sectionTilePage = true

                } else if (items.all { it.type == "audio" }) {

                    page.audioPage = true

                }

                // The value setInvertedBackground returns, not the value requested, becomes the
                // inverted flag for every item on the page.
                invertedPageBackground = page.setInvertedBackground(invertedPageBackground)

                val context = activity
                val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

                // Only the first item on the page with an H264 URL may autoplay. For items [post
                // with inline H264 video, video with H264 URL], the post gets true and the video
                // gets false.
                var allowSingleAutoPlay = true

                items.forEachIndexed { positionInSection, feedItem ->
                    var i = feedItem
                    var type: String? = i.type
                    // An item with a null type is reported and then replaced by its first
                    // referring item, if there is one. Its type becomes "status", which matches
                    // none of the type checks below; createItemView still chooses the view from
                    // the item's own properties.
                    if (type == null) {
                        CrashReporter.logNonFatal(IllegalStateException("Unknown item in group"), JsonParser.toJson(i))
                        if (Logger.debug.isEnabled) {
                            Log.i(Logger.debug.tag, "Not sure what kind of item $i is!")
                        }

                        // Fallback, assume the item is a status.
                        i = i.referredByItems?.firstOrNull()?: i
                        type = "status"
                    }

                    // The template must have at least as many areas as the group has items;
                    // otherwise the index throws.
                    val area = group.template.getAreas(isPortrait)[positionInSection]
                    val fullBleed = if (isPortrait) area.fullBleedPortrait else area.fullBleedLandscape
                    // A group with franchise metadata never lets an item make the page full-bleed.
                    val canReallyFullBleed = fullBleed && group.franchiseMeta == null
                    val hasExcerpt = !i.strippedExcerptText.isNullOrEmpty()
                    val hasTitle = !i.title.isNullOrEmpty()

                    val itemView: StatusItemViewContract? =
                        if ("pagebox" == type) {
                            // A pagebox item requires the group to carry a pagebox; otherwise
                            // error throws IllegalStateException.
                            val pagebox = group.pagebox ?: error("Missing pagebox in pagebox group")
                            val pageboxHints = pagebox.pageboxHints
                            val isPhone = FlipboardManager.instance.isPhone
                            val signupGroup = listOf("pageboxCreateAccount", "pageboxAddService", "pageboxFindFriends", "pageboxCompleteProfile")
                            // An unrecognized hint type yields null, so the item is skipped
                            // entirely; the flagged placeholder is not used for it.
                            when {
                                "pageboxList" == pageboxHints?.type -> {
                                    (View.inflate(activity, R.layout.item_pagebox_list, null) as PageboxList).apply {
                                        // List pageboxes make the page full-bleed on phones only.
                                        page.fullBleed = isPhone
                                    }
                                }
                                "pageboxGrid" == pageboxHints?.type -> {
                                    View.inflate(activity, R.layout.item_pagebox_grid, null) as PageboxGrid
                                }
                                signupGroup.contains(pageboxHints?.type) -> {
                                    PageboxSignupItemView(activity)
                                }
                                "pageboxCarousel" == pageboxHints?.type -> {
                                    (View.inflate(activity, R.layout.item_pagebox_paginated_carousel, null) as PageboxPaginatedCarousel).apply {
                                        page.fullBleed = true
                                        bind(parentSection, section, null)
                                    }
                                }
                                else -> {
                                    null
                                }
                            }
                        } else {
                            // The header counts as opaque when the group has franchise metadata or
                            // its header is hidden; createItemView then refuses full bleed for the
                            // item.
                            val viewFlags = ItemViewFlags(area, invertedPageBackground,
                                group.franchiseMeta != null || group.hideHeader,
                                group.firstItemDisplayNumber + positionInSection, group.template.numberOfItems, positionInSection)

                            // If this is a post with inline video or an ad with inline video, set the auto-play flag
                            val feedItemForAutoPlay = when {
                                i.isVideo -> i
                                i.isPost -> i.getInlineH264VideoItem()
                                i.isNativeAd -> i.refersTo?.getInlineH264VideoItem()
                                else -> null
                            }
                            // The item gets autoplay only if the resolved video has an H264 URL
                            // and no earlier item on the page has already claimed autoplay.
                            val allowH264VideoItemAutoPlay = feedItemForAutoPlay?.h264URL != null && allowSingleAutoPlay
                            if (allowH264VideoItemAutoPlay) {
                                allowSingleAutoPlay = false
                            }

                            createItemView(LayoutInflater.from(context), page, section, group,
                                i, isHomeCarouselCover,
                                viewFlags, allowH264VideoItemAutoPlay,
                                hiddenItemSet.contains(i.id),
                                onClickListener, onHorizontalPageChange, false, sectionViewUsageTracker).also {
                                // Adjusts the page after each item view is built, and only the
                                // first matching branch applies. Several items can write
                                // page.fullBleed in turn, so on a multi-item page the last write
                                // stands.
                                val isPhone = FlipboardManager.instance.isPhone
                                if (i.captionItem != null || i.isStoryboardSection) {
                                    page.fullBleed = false
                                } else if (type == "image" || (type == "post" && !hasExcerpt && !hasTitle && i.availableImage != null)) {
                                    // Full-bleed images apply on phones only, and only when the
                                    // image fits the area's width and height and the area allows
                                    // it.
                                    if (!FlipboardManager.instance.isTablet && ImageItemViewPhone.fitsFullBleed(i, area.getWidth(isPortrait), area.getHeight(isPortrait)) && canReallyFullBleed) {
                                        page.fullBleed = true
                                    }
                                } else if (type == "post" || type == "promotedAction") {
                                    if (!section.meta.numbered) {
                                        // A post with at least 12 images on a single-area template
                                        // is treated as fitting the page, so it never makes the
                                        // page full-bleed.
                                        val fitsOnPage = i.imageCount >= 12 && group.template.areas.size == 1
                                        val hasCaptionItem = i.captionItem != null
                                        if (!fitsOnPage && canReallyFullBleed && i.canShowFullBleedImage(area.getWidth(isPortrait), area.getHeight(isPortrait)) && !hasCaptionItem) {
                                            page.fullBleed = true
                                        }
                                    }
                                } else if (i.isAlbum) {
                                    // An album that has items and is the only item in its group
                                    // gives the page full margins.
                                    if (!i.items.isNullOrEmpty() && positionInSection == 0 && group.items.size == 1) {
                                        page.fullMargin = true
                                    }
                                } else if (type == "audio") {
                                    if (!FlipboardManager.instance.isTablet && canReallyFullBleed) {
                                        page.fullBleed = true
                                    }
                                } else if (type == "section") {
                                    page.fullBleed = if (isPhone) canReallyFullBleed else isPhone
                                } else if (i.isSectionCover) {
                                    page.hideTitle()
                                } else if (i.isMraidFullBleed) {
                                    page.setInvertedBackground(true)
                                    page.fullBleed = canReallyFullBleed
                                    page.hideTitle()
                                } else if (i.isVideoAd) {
                                    if (group.template.numberOfItems == 1) {
                                        // A video ad that is alone on its template colors the page
                                        // header with the parsed background color.
                                        page.headerBackground = ColorParser.parseColor(i.backgroundColor)
                                    }
                                } else if (i.isStoryBoard()) {
                                    page.alwaysHideSeperator = true
                                } else if (i.isMraidAd) {
                                    // An mraid ad alone on the template makes the page full-bleed
                                    // and inverted. With several items, the view is cast to
                                    // MraidAdItemView and set to a light background instead.
                                    if (viewFlags.itemsOnPage == 1) {
                                        page.fullBleed = true
                                        page.setInvertedBackground(true)
                                    } else {
                                        (it as MraidAdItemView).lightBackground = true
                                    }
                                }
                            }
                        }

                    if (itemView != null) {
                        // Muted items are shown as a flagged placeholder.
                        val viewToAdd = if (section.isItemMuted(i)) {
                            ItemViewHolder(activity, page, R.layout.flagged_item)
                        } else {
                            itemView
                        }
                        viewToAdd.view.setOnClickListener(onClickListener)
                        page.addItemView(viewToAdd)
                    }
                }
                return page
            }
        }

        /**
         * Returns a view for one item, chosen by the first matching case, so order decides. For
         * example, a hidden item gets the hidden placeholder whatever its type, and a status item
         * never reaches the video cases. A null result becomes the flagged placeholder. Views
         * found get a white or grey selector background according to the inverted flag. Round-up
         * and activity items call this again with isChildViewHolder true and autoplay off.
         */
        @SuppressLint("InflateParams")
        fun createItemView(inflater: LayoutInflater, parent: ViewGroup?, section: Section, group: Group?, item: FeedItem,
                           isHomeCarouselCover: Boolean,
                           itemViewFlags: ItemViewFlags, allowH264VideoItemAutoPlay: Boolean, needToHide: Boolean,
                           onClickListener: View.OnClickListener, onHorizontalPageChange: ()->Unit = { }, isChildViewHolder: Boolean, sectionViewUsageTracker: SectionViewUsageTracker?): StatusItemViewContract {
            val isPortrait = FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            val area = itemViewFlags.area
            val canForceFullBleed = if (isPortrait) area.fullBleedPortrait else area.fullBleedLandscape
            // An opaque header blocks full bleed even when the area allows it.
            val canReallyFullBleed = canForceFullBleed && !itemViewFlags.hasOpaqueHeader

            // Wide areas use the landscape layouts for audio and section items.
            val areaRatio = DeviceInfo.screenWidth() * area.getWidth(isPortrait) / (DeviceInfo.screenHeight() * area.getHeight(isPortrait))

            val isPhone = FlipboardManager.instance.isPhone

            val itemView: StatusItemViewContract? = item.run {
                when {
                    // The hidden placeholder uses the flagged layout with its text replaced by the
                    // hidden-item string.
                    needToHide -> {
                        ItemViewHolder(inflater.context, parent, R.layout.flagged_item).apply {
                            (view.findViewById<View>(R.id.removed_text) as FLTextIntf).setText(inflater.context.resources.getString(R.string.hidden_item_text_hidden))
                        }
                    }
                    groupType == "recommendedTopics" -> {
                        FollowDiscoveryListItemHolder(inflater.context, parent).apply {
                            setListener(sectionViewUsageTracker)
                        }
                    }
                    groupType == "recommendedMagazines" -> {
                        RecommendedMagazinesItemView(inflater.context).apply {
                            this.sectionViewUsageTracker = sectionViewUsageTracker
                        }
                    }
                    // This branch writes discoModStyle onto the item itself, so the choice stays
                    // with the FeedItem. The grid also requires the internal flag to be set.
                    isDiscoMod() -> {
                        // A single-item template with at least four items may use the grid layout.
                        val isSmallSet = (group?.template?.numberOfItems == 1) && ((items?.size ?: 0) >= 4)
                        discoModStyle = if ((FlipboardManager.instance.isFlipboardInternal) && isSmallSet) {
                            ItemLayout.GRID
                        } else {
                            ItemLayout.CAROUSEL
                        }
                        DiscoModItemView(inflater.context, parent, sectionViewUsageTracker, group?.template, discoModStyle)
                    }
                    isStoryBoard() -> {
                        StoryboardSlideItemView(inflater.context).apply {
                            this.sectionViewUsageTracker = sectionViewUsageTracker
                            setViewFlags(itemViewFlags)
                            bindListeners(onClickListener, onHorizontalPageChange)
                        }
                    }
                    // A round-up view is used on phones only, for single-item groups that are not
                    // the carousel cover. The child is built with isChildViewHolder true, so this
                    // branch cannot match again. The child gets autoplay off and is never hidden,
                    // and it is bound to the item with the section.
                    isPhone && group?.items?.size == 1 && !isChildViewHolder && isRoundUp && !isHomeCarouselCover -> {
                        RoundUpItemView(inflater.context).apply {
                            this.sectionViewUsageTracker = sectionViewUsageTracker
                            tag = item
                        }.also {

                            createItemView(
                                    inflater, it, section, group, item,
                                    isHomeCarouselCover,
                                    itemViewFlags,
                                    false, false, onClickListener, onHorizontalPageChange, true, sectionViewUsageTracker
                            ).apply {
                                it.childView = this
                                bind(null, section, item)
                            }
                        }
                    }
                    isStatus -> {
                        // The notes view is used only when the setting is on and the item is not
                        // from a third-party service; otherwise the status layout is inflated.
                        if (AppSettings.instance.enableVenetiaNotes && !isFromThirdPartyService()) {
                            VenetiaNotesItemView(inflater.context)
                        } else {
                            inflater.inflate(R.layout.item_status, parent, false) as StatusItemView
                        }
                    }
                    // Video items are tried in this order: the video-group template, then a
                    // non-YouTube item with a customizer URL, then an H264 URL with a poster
                    // image. Any other video falls through to the post branch below.
                    isVideo && group?.template == GroupStyle.videoGroup -> {
                        VideoGroupItemView(inflater.context).apply {
                            view.tag = item
                        }
                    }
                    isVideo && service != "youtube" && customizerVideoUrl != null -> {
                        StoryboardVideoItemView(inflater.context)
                    }
                    isVideo && h264URL != null && posterImage != null -> {
                        H264VideoItemView(inflater.context).apply {
                            this.sectionViewUsageTracker = sectionViewUsageTracker
                            allowAutoPlay = allowH264VideoItemAutoPlay
                            tag = item
                        }
                    }
                    isImage -> {
                        // Tablets use the tablet image layout and tag its attribution view with
                        // the item. Phones set the inverted flag and decide full bleed from the
                        // image's fit and the area's permission.
                        if (FlipboardManager.instance.isTablet) {
                            (inflater.inflate(R.layout.item_image_tablet, parent, false) as ImageItemViewTablet).apply {
                                findViewById<View>(R.id.attribution).tag = item
                            }
                        } else {
                            (inflater.inflate(R.layout.item_image_phone, parent, false) as ImageItemViewPhone).apply {
                                setInverted(itemViewFlags.inverted)
                                setIsFullBleed(ImageItemViewPhone.fitsFullBleed(item, area.getWidth(isPortrait), area.getHeight(isPortrait)) && canReallyFullBleed)
                            }
                        }
                    }
                    // A promoted storyboard section gets a view only on a phone with the
                    // promotedStoryboard template; otherwise it returns null and becomes the
                    // flagged placeholder.
                    isPromoted && refersTo?.isStoryboardSection == true -> {
                        if (isPhone && group?.template == GroupStyle.promotedStoryboard) {
                            StoryboardSectionItemView(inflater.context).apply {
                                view.tag = item.refersTo ?: item
                            }
                        } else null
                    }
                    isStoryboardSection -> {
                        if (isPhone && (isHomeCarouselCover || group?.template == GroupStyle.hero)) {
                            // On phones, for the carousel cover or the hero template, the item at
                            // index 0 gets the hero view and every later item gets the cover view.
                            when (itemViewFlags.positionInGroup == 0) {
                                true -> StoryboardHeroItemView(inflater.context).apply {
                                    this.isHomeCarouselCover = group?.pageType === Group.LoadState.FAVORITE_COVER
                                    view.tag = item
                                }
                                false -> StoryboardCoverItemView(inflater.context).apply {
                                    view.tag = item
                                }
                            }
                        } else {
                            StoryboardSectionItemView(inflater.context).apply {
                                view.tag = item
                            }
                        }
                    }
                    // Posts, leftover videos and promoted actions use the hero or cover view on
                    // phones, the enumerated view in numbered sections, and otherwise a phone or
                    // tablet post view.
                    isPost || isVideo || isPromotedAction -> {
                        if(isPhone && group?.template == GroupStyle.hero) {
                            PostVideoItemView(inflater.context).apply {
                                allowAutoPlay = allowH264VideoItemAutoPlay
                                this.isHomeCarouselCover = group?.pageType === Group.LoadState.FAVORITE_COVER
                                view.tag = item
                            }
                        }else if (isPhone && group != null && isHomeCarouselCover) {
                            PostVideoItemView(inflater.context).apply {
                                allowAutoPlay = allowH264VideoItemAutoPlay
                                this.isHomeCarouselCover = group.pageType === Group.LoadState.FAVORITE_COVER
                                view.tag = item
                            }
                        } else if (section.meta.numbered) {
                            (inflater.inflate(R.layout.item_post_enumerated, parent, false) as PostItemEnumeratedView).apply {
                                // The number shown is positionInSection, which is the group's
                                // first display number plus the item's index.
                                number = itemViewFlags.positionInSection
                                view.tag = item
                            }
                        } else {
                            val isFirstInFlipboardCollection = section.isForYou() && itemViewFlags.positionInSection == 1
                            // Full bleed is wanted only when the area allows it, the header is not
                            // opaque, the item's image suits the area, and the item is not the For
                            // You case with positionInSection 1.
                            val fullBleedDesired = canReallyFullBleed && item.canShowFullBleedImage(area.getWidth(isPortrait), area.getHeight(isPortrait)) && !isFirstInFlipboardCollection
                            val postView: StatusItemViewContract = if (isPhone) {
                                FeedItemPostView(inflater.context).apply {
                                    allowAutoPlay = allowH264VideoItemAutoPlay
                                    val isGalleryPostSingle = item.imageCount >= 12 && itemViewFlags.itemsOnPage == 1
                                    val isFullWidthInArea = area.getY(isPortrait) == 0F && area.getWidth(isPortrait) == 1F && !isFirstInFlipboardCollection
                                    // The view can go full-bleed only in an area at the top that
                                    // spans the full width, with one item or at least three on the
                                    // page. For example, two items in a full-width top area give
                                    // false.
                                    canFullBleed = isFullWidthInArea && (itemViewFlags.itemsOnPage == 1 || itemViewFlags.itemsOnPage >= 3)

                                    // A single gallery post is never forced full-bleed.
                                    if (!isGalleryPostSingle && fullBleedDesired)
                                        mustFullBleed = true

                                    isGalleryPost = isGalleryPostSingle
                                    canShowTopicTag = itemViewFlags.itemsOnPage <= 1
                                }
                            } else {
                                PostTabletItemView(inflater.context).apply {
                                    mustFullBleed = fullBleedDesired
                                    oneUp = itemViewFlags.itemsOnPage == 1
                                }
                            }
                            postView.apply {
                                view.tag = item
                            }
                        }
                    }
                    isAlbum -> {
                        // An album without items returns null and becomes the flagged placeholder.
                        if ((items?.isNotEmpty() == true)) {
                            val statusItemView = inflater.inflate(R.layout.item_album, parent, false)
                            statusItemView.findViewById<View>(R.id.attribution).tag = item
                            statusItemView as AlbumItemView
                        } else {
                            null
                        }
                    }
                    // Audio and section items choose their layout from the area's on-screen aspect
                    // ratio. For example, on a 1080 by 1920 screen, an area of width 1 and height
                    // 0.5 gives 1080 / 960 = 1.125, which is the core layout; a height of 0.4
                    // gives about 1.41, which is the landscape layout.
                    isAudio -> {
                        (inflater.inflate(if (areaRatio > 1.25) R.layout.audio_item_land else R.layout.audio_item_core, parent, false) as AudioView).apply {
                            setFullBleedIntoHeader(canReallyFullBleed)
                            tag = item
                        }
                    }
                    isType("list") -> {
                        inflater.inflate(R.layout.item_list_tablet, parent, false) as ListItemView
                    }
                    isSection -> {
                        (inflater.inflate(if (areaRatio > 1.25) R.layout.section_link_item_land else R.layout.section_link_item_core, parent, false) as SectionLinkItemView).apply {
                            setIsFullBleed(canReallyFullBleed)
                            view.tag = item
                        }
                    }
                    isSectionCover -> {
                        SectionCover(inflater.context).apply {
                            view.tag = item
                        }
                    }
                    // Before building the child for the referred item, the activity view sets
                    // hasOpaqueHeader on the shared flags object, so the child cannot go
                    // full-bleed; the caller's flags change as well. Both views are tagged with
                    // the referred item.
                    isActivityItem -> {
                        (inflater.inflate(R.layout.item_activity, parent, false) as ActivityItemView).also { activityItemView ->
                            itemViewFlags.hasOpaqueHeader = true
                            val childView = createItemView(
                                    inflater, activityItemView, section, group, refersTo!!, isHomeCarouselCover, itemViewFlags, false, false, onClickListener, onHorizontalPageChange, true, sectionViewUsageTracker
                            )
                            activityItemView.childView = childView
                            activityItemView.view.tag = item.refersTo
                            childView.view.tag = item.refersTo
                        }
                    }
                    // Native ads with the magazine sub type skip this case and continue to the
                    // later cases.
                    isNativeAd && flintAd?.sub_type != "magazine" -> {
                        val hasDfpUnifiedNativeAd = dfpUnifiedNativeAd != null
                        NativeAdItemView(inflater.context, hasDfpUnifiedNativeAd)
                    }
                    // The ad view comes from the item's ad holder and may still be attached
                    // elsewhere. It is removed from its old parent first because a view can have
                    // only one parent.
                    isMraidAd -> {
                        val adView = adHolder?.view!! as MraidAdItemView
                        (adView.view.parent as? ViewGroup)?.removeView(adView.view)
                        adView
                    }
                    isMraidAdx -> {
                        val adView = (adHolder?.view!! as AdItemView).apply {
                            flipping = true
                        }
                        (adView.view.parent as? ViewGroup)?.removeView(adView.view)
                        adView
                    }
                    isRateMe() -> {
                        inflater.inflate(R.layout.item_rate_me, parent, false) as RateMeItemView
                    }
                    isVideoAd -> {
                        (inflater.inflate(R.layout.item_video_ad, parent, false) as VideoAdItemView).apply {
                            // A video ad that shares the page with other items is set to blend.
                            if (itemViewFlags.itemsOnPage > 1) {
                                setBlend(true)
                            }
                        }
                    }
                    else -> null
                }
            }

            // Items without a matching view fall back to the flagged item placeholder.
            if (itemView != null) {
                // The inverted flag picks the white selector; otherwise the grey one is used.
                if (itemViewFlags.inverted) {
                    itemView.view.setBackgroundResource(R.drawable.rich_item_white_selector)
                } else {
                    itemView.view.setBackgroundResource(R.drawable.rich_item_grey_selector)
                }
            } else {
                // The placeholder returned here gets no selector background and no hidden-item
                // text.
                return ItemViewHolder(inflater.context, parent, R.layout.flagged_item)
            }
            return itemView
        }
    }
}
