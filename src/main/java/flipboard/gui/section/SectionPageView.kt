/*
 * Lays out one page of a section feed as a fixed template of areas, each filled by one item view,
 * with an optional section header on top and a sub-views container over everything. Item views
 * arrive through addItemView until the template is full. A page kind (cover, muted, topic,
 * profile) may then be set, after which refreshItems binds items and sets padding and updateHeader
 * builds the header or toolbar. onMeasure and onLayout turn each area's fractional x, y, width and
 * height into pixels below the header. setActive, onVisible and onHidden report shown items,
 * pagebox display and ad metrics, while subscriptions started in onAttachedToWindow swap items for
 * flagged placeholders and keep the toolbar in step with follow and section changes.
 */
package flipboard.gui.section

import ads.CrashReporter
import ads.ItemListUtils
import ads.VisibilityTracker
import ads.getActivity
import ads.withTopicHeading
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.flipboard.data.models.ValidSectionLink
import app.settings.ExperimentalSettingsFragment
import flipboard.activities.SettingsDensityActivity
import flipboard.app.flipping.FlippingContainer
import flipboard.app.flipping.FlippingPage
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextIntf
import flipboard.gui.actionbar.FLToolbar
import flipboard.gui.section.item.ItemViewHolder
import flipboard.gui.section.item.PagedItemView
import flipboard.gui.section.item.FeedItemPostView
import flipboard.gui.section.item.RoundUpItemView
import flipboard.gui.section.item.StatusItemViewContract
import flipboard.json.JsonParser
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.service.AdMetricsReporter
import flipboard.service.FlipboardManager
import flipboard.service.FollowingChangedEvent
import flipboard.service.Section
import flipboard.service.User
import flipboard.space.TopicSpaceController
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.Logger
import rx.EmptyConsumer
import lifecycle.bind
import app.ads.VerifiedNativeAd
import pb.l_2
import io.reactivex.rxjava3.disposables.Disposable
import listeners.AdSessionListener
import ui.ColorFilters
import toolbox.ToolbarPool
import rxutil.subscribeOnIo
import rxutil.observeOnMain
import ui.ViewUtils
import java.util.concurrent.atomic.AtomicInteger

/**
 * A view that shows a [Group]. It uses absolute positioning and makes many assumptions
 * about the Group template it is displaying.
 */
open class SectionPageView(
    context: Context,
    val group: Group,
    val section: Section,
    private val parentSection: Section?,
    private val sectionViewUsageTracker: SectionViewUsageTracker?,
    private val navFrom: String
) : ViewGroup(context), AdSessionListener, FlippingPage, VisibilityTracker.VisibilityListener {
    /**
     * items and template are copied from group in init; itemViewHolders, items and the template's
     * areas are matched by index throughout, so item i is bound to view i and laid out in area i.
     */
    val items: List<FeedItem>
    val template: SectionPageTemplate
    /**
     * The page-kind flags are set by the setXxxPage methods and read by updateHeader to choose the
     * header, so they must be set before updateHeader runs.
     */
    private var profilePage = false
    private var topicPage = false
    private var mutedPage = false
    private var coverPage = false
    var magazineCoverPage = false
    var imagePage = false
    var videoPage = false
    var audioPage = false
    var sectionTilePage = false
    /**
     * Set once a page kind takes over the header; it stops updateHeader from choosing light text
     * for full-bleed pages and from putting the gradient behind the header.
     */
    private var headerOverride = false
    var firstPageInFeed = false
    /**
     * When set, areas at the top (y == 0) are measured to include the header's height and laid out
     * at y 0, so they run under the header, and the header defaults to light text.
     */
    var fullBleed = false
    var fullMargin = false
    var headerView: SectionHeaderView? = null
    var scrubber: SectionScrubber? = null
    /**
     * Forces the toolbar divider off in updateHeader; hideTitle sets it, and so do the cover and
     * muted setups.
     */
    var alwaysHideSeperator = false
    /**
     * Set by setInvertedBackground and headerBackground; when true, updateHeader uses light text
     * and the inverted toolbar layout.
     */
    private var invertedBackground = false
    private var titleHidden = false
    private var landscape = false
    private var followEnabled = false
    /**
     * Stays true until a background colour is set; only while it holds may updateHeader put the
     * gradient behind a light-text header.
     */
    private var useDefaultBackground = true
    /**
     * Computed in updateHeader from the first item; it switches the share source name and disables
     * the follow button.
     */
    private var isSectionCoverPage = false

    /**
     * The items reported as displayed, with list items replaced by the items that refer to them.
     * It is assigned only in setActive(true) while shouldReportItems holds, and onHidden reads its
     * size, so that activation must come first.
     */
    private lateinit var itemsOnPage: ArrayList<FeedItem>
    /**
     * Created by createMeasurementSession, shown in onVisible and released in onHidden, which then
     * creates a fresh one for the next showing.
     */
    private var openMeasurementSession: VerifiedNativeAd? = null
    /**
     * Lives from onVisible to onHidden and counts this page's flint ad impressions into
     * adImpressionCount.
     */
    private var flintAdSubscription: Disposable? = null
    var layouts: Logger = Logger.create("layouts")
    private val debugPaint: Paint? = null
    val mgr: FlipboardManager = FlipboardManager.instance
    private val subViewsContainer: SectionPageSubViews
    /**
     * One entry per template area, in template order; flagged items swap a placeholder in at the
     * same index, so the indices stay aligned with items and areas.
     */
    private val itemViewHolders: ArrayList<StatusItemViewContract> = ArrayList()
    private val visibilityTracker: VisibilityTracker = VisibilityTracker(this)
    /**
     * Reset to zero on each onVisible, incremented by the ad event lambda and read by onHidden for
     * the viewed report.
     */
    private val adImpressionCount = AtomicInteger(0)
    /**
     * Maps each original item view that was swapped out to the placeholder now showing in its
     * place, so updateItemsForDomain can put the original back.
     */
    private val flaggedItemViews: HashMap<StatusItemViewContract, ItemViewHolder> = HashMap()
    /**
     * Handles only the share button; for any other id it returns false, reporting the click as not
     * consumed. The source name is "magazine_header" when updateHeader found the first item to be
     * a section cover, else "layout_nav_bar".
     */
    private val menuItemClickListener = Toolbar.OnMenuItemClickListener { item ->
        if (item.itemId == R.id.section_share_button) {
            val navParams = SectionNavParams(getActivity(this), section, if (isSectionCoverPage) "magazine_header" else "layout_nav_bar")
            SectionActions.performShare(navParams, ShareInfo.SectionShare(section))
            return@OnMenuItemClickListener true
        }
        false
    }

    init {
        items = group.items
        template = group.template

        // SectionPageViews by default won't perform any drawing of their own and are essentially
        // just containers for the views that they themselves contain
        setWillNotDraw(false)
        // The sub-views container becomes child 0 and the header, when the group shows one, child
        // 1; item views follow from addItemView, which later moves the header to the end.
        subViewsContainer = SectionPageSubViews(context)
        addView(subViewsContainer)
        if (!group.hideHeader) {
            headerView = inflate(getContext(), R.layout.section_header, null) as SectionHeaderView
            addView(headerView)
        }
        // Makes the framework ask getChildDrawingOrder for the order in which children are drawn.
        setChildrenDrawingOrderEnabled(true)
    }

    /**
     * True for a post view with its image on the right, filling its area's full width, on a page
     * of more than one item in a section that is not numbered; onMeasure averages the image widths
     * of such views so they line up.
     */
    private fun isImageRightPostItem(item: FeedItem?, area: SectionPageTemplate.Area, subView: View): Boolean {
        return (item != null && subView is FeedItemPostView && area.getWidth(landscape) == 1f && items.size > 1 && !section.meta.numbered &&
                subView.layout == FeedItemPostView.Layout2.IMAGE_RIGHT)
    }

    /**
     * Submits a pagebox_display usage event only when the group has a pagebox with hints;
     * number_items comes from the flattened pagebox items and is left out when the pagebox has no
     * item list.
     */
    private fun logPageboxDisplay() {
        val pagebox = group.pagebox
        if (pagebox != null) {
            val pageboxHints = pagebox.pageboxHints
            if (pageboxHints != null) {
                val event = UsageEvent.create(UsageEvent.EventAction.pagebox_display,
                        UsageEvent.EventCategory.section)
                        .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                        .set(UsageEvent.CommonEventData.display_style, pageboxHints.type)
                        .set(UsageEvent.CommonEventData.page_num, pageboxHints.pageIndex)
                        .set(UsageEvent.CommonEventData.type, pagebox.usageType)
                val pageboxItems = pagebox.items
                if (pageboxItems != null) {
                    val list = ItemListUtils.flattenItems(pageboxItems)
                    event.set(UsageEvent.CommonEventData.number_items, list.size)
                }
                event.submit()
            }
        }
    }

    /**
     * Undoes replaceWithFlaggedItem for each flagged original whose item comes from sourceDomain.
     * The original goes back into itemViewHolders at the placeholder's index and into the view
     * group at the placeholder's child index, and the placeholder is dropped. Example: with a
     * placeholder at holder index 2, the original is inserted at 2, pushing the placeholder to 3,
     * which is then removed, leaving the original at 2.
     */
    private fun updateItemsForDomain(sourceDomain: String) {
        val affectedViews = flaggedItemViews.keys.filter {
            it.item.sourceDomain == sourceDomain
        }

        affectedViews.forEach {
            // Removing the mapping means a later unmute of the same domain finds nothing more to
            // restore for this view.
            val viewHolder = flaggedItemViews.remove(it) ?: return@forEach
            val index = itemViewHolders.indexOf(viewHolder)
            itemViewHolders.add(index, it)
            itemViewHolders.remove(viewHolder)
            val indexInViewGroup = indexOfChild(viewHolder.view)
            removeView(viewHolder.view)
            addView(it.view, indexInViewGroup)
        }
    }

    /**
     * Two exclusive setups. With follow enabled and the follow button wanted (the user prefers it,
     * or the section is not a topic, or is not yet followed), the button is bound to the user's
     * own copy of the section when one exists, and personalize and unfollow are hidden. Otherwise
     * the follow button goes, personalize shows for topics and personalizable sections
     * (experimental ones only with that setting on), and unfollow shows only for a followed topic.
     */
    private fun updateFollowToolbar(toolbar: FLToolbar?, section: Section) {
        var section = section
        if (followEnabled
                && (FlipboardManager.instance.currentUser.prefersFollowButton || !section.isTopic || !section.isFollowed)
        ) {
            if (toolbar != null) {
                section = FlipboardManager.instance.currentUser.findSection(section.remoteId) ?: section
                toolbar.setFollowButtonSection(section, navFrom)
            }
            toolbar?.hidePersonalizeButton()
            toolbar?.setMenuItemVisibility(R.id.section_unfollow, false)
        } else {
            toolbar?.setFollowButtonVisibility(View.GONE)
            section = FlipboardManager.instance.currentUser.findSection(section.remoteId) ?: section
            if (section.isTopic || section.isPersonalizable() && (!section.isPersonalizationExperimental || ExperimentalSettingsFragment.isPersonalizationEnabled())) {
                if (toolbar != null) {
                    toolbar.setupPersonalizeButton(section)
                }
            } else {
                toolbar?.hidePersonalizeButton()
            }
            toolbar?.setMenuItemVisibility(R.id.section_unfollow, section.isTopic && section.isFollowed)
        }
    }

    /**
     * The report-user item shows only when the section allows reporting its user and has a user
     * id; checked when a toolbar is built and on each user state change of this section.
     */
    private val reportUserVisibility: Boolean
        get() = section.canReportUser && section.userId != null

    /**
     * Swaps every item view showing itemToHide for a flagged_item placeholder whose removed_text
     * shows messageId, keeping the same index in itemViewHolders and the same child index in the
     * view group. Items are compared with equals, and a view with a null item never matches.
     */
    private fun replaceWithFlaggedItem(itemToHide: FeedItem, messageId: Int) {
        for (i in itemViewHolders.indices) {
            val view = itemViewHolders[i]
            val item = view.item
            if (item != null && item == itemToHide) {
                val placeholder = ItemViewHolder(context, this, R.layout.flagged_item)
                (placeholder.view.findViewById<View>(R.id.removed_text) as FLTextIntf).setText(resources.getString(messageId))
                // Removing and then inserting at i keeps the list size unchanged, so the index
                // loop stays valid.
                itemViewHolders.remove(view)
                itemViewHolders.add(i, placeholder)
                val indexInViewGroup = indexOfChild(view.view)
                removeView(view.view)
                addView(placeholder.view, indexInViewGroup)

                // For updating view as it becomes unflagged
                flaggedItemViews[view] = placeholder
            }
        }
    }

    /**
     * Does nothing without a tracker. Every shown item goes into the first report; items of
     * round-up views are also reported on their own.
     */
    private fun reportShownItems(list: List<Pair<StatusItemViewContract, FeedItem>>) {
        // Promoted items are reported as the item they refer to
        sectionViewUsageTracker?.logItemsDisplayed(list.map { (_, item) -> if (item.isPromoted) item.refersTo ?: item else item }, section, "layout")
        sectionViewUsageTracker?.logRoundUpItemsDisplayed(list.filter { it.first is RoundUpItemView }.map { it.second })
    }

    /**
     * Measures each item view to an exact size from its area's fractions of width and height,
     * clamped so the view ends at the right edge and bottom. Example: width 1000 and an area at x
     * 0.5 with width 0.6 give subX 500 and subWidth 600, clamped to 1000 − 500 = 500. With a
     * nonzero commonWidthForImage, only image-right post views are measured again, each told to
     * use that image width.
     */
    private fun measureItemViews(width: Int, height: Int, viewHolders: List<StatusItemViewContract>, commonWidthForImage: Int) {
        val needsForcedWidth = commonWidthForImage != 0
        for (i in viewHolders.indices) {
            val v = viewHolders[i]
            val area = template.getAreas(landscape)[i]
            val item = items[i]
            // In the second pass every other view keeps its first-pass measurement.
            if (needsForcedWidth && !isImageRightPostItem(item, area, v.view)) {
                continue
            }
            var subWidth = (width * area.getWidth(landscape)).toInt()
            var subHeight = (height * area.getHeight(landscape)).toInt()
            var itemHeight = height
            // On a full-bleed page, a top area grows by the visible header's height, its height
            // limit grows with it, and the view gets a top offset of the header's height so its
            // content can start below the header while the view runs under it.
            if (fullBleed && area.getY(landscape) == 0f) {
                val header = headerView
                if (header != null && header.visibility != GONE) {
                    // Only add to the height of the item if the item overlaps the header
                    subHeight += header.measuredHeight
                    itemHeight += header.measuredHeight
                }
                v.setTopOffset(headerView?.measuredHeight ?: 0)
            }
            val subX = (width * area.getX(landscape)).toInt()
            val subY = (height * area.getY(landscape)).toInt()
            subWidth = Math.min(width - subX, subWidth)
            subHeight = Math.min(itemHeight - subY, subHeight)


            // Placeholders from replaceWithFlaggedItem carry removed_text, whose size is fitted to
            // the area's height before measuring.
            if (v is ItemViewHolder) {
                val removedTextView = v.view.findViewById<View>(R.id.removed_text)
                if (removedTextView != null) {
                    sizeRemovedText(removedTextView as TextView, subHeight)
                }
            }
            // If downstream items that are image right than we need to manually tell the views
            // to use the same width so containing elements are aligned
            if (needsForcedWidth) {
                (v as FeedItemPostView).commonImageWidth = commonWidthForImage
            }
            v.view.measure(MeasureSpec.makeMeasureSpec(subWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(subHeight, MeasureSpec.EXACTLY))
        }
    }

    /**
     * Switches to the small flagged size when the text is the hidden-story label and two lines of
     * the default size don't fit between the margins. Example: subHeight 80 with margins 10 and 10
     * leaves 60; a default size of 36 px needs 72, so the small size is used.
     */
    private fun sizeRemovedText(removedTextView: TextView, subHeight: Int) {
        val layoutParams = removedTextView.layoutParams as MarginLayoutParams
        val usableHeight = subHeight - layoutParams.topMargin - layoutParams.bottomMargin
        val textSize = getActivity(this).resources.getDimensionPixelSize(
                R.dimen.default_flagged_text_size)
        if (removedTextView.text == resources.getText(R.string.story_hidden_label_title)
                && textSize * 2 > usableHeight) {
            removedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getActivity(this).resources.getDimensionPixelSize(
                            R.dimen.small_flagged_text_size).toFloat())
        }
    }

    /**
     * A no-op here and open for subclasses; this page also reports a pageCount of 0 and a current
     * page of 0.
     */
    open fun setCurrentPage(index: Int) {}
    /**
     * Hides title and separator, turns full bleed off and applies the default background;
     * updateHeader then builds the cover header with light text and shows the toolbar's nav view.
     */
    fun setCoverPage() {
        hideTitle()
        headerOverride = true
        coverPage = true
        alwaysHideSeperator = true
        fullBleed = false
        setInvertedBackground(false)
    }

    /**
     * Uses true_black when inverted, else the theme's backgroundDefault, and passes the chosen
     * colour straight to setBackgroundColor. Any call clears useDefaultBackground, which rules out
     * the gradient header. Returns its argument.
     */
    fun setInvertedBackground(isInverted: Boolean): Boolean {
        invertedBackground = isInverted
        useDefaultBackground = false
        val context = getContext()

        // let's use standard colors:
        val bgColorResourceId = if (isInverted) {
            ViewUtils.getColor(context, R.color.true_black)
        } else {
            ViewUtils.getThemeColor(context, R.attr.backgroundDefault)
        }
        setBackgroundColor(bgColorResourceId)
        return isInverted
    }

    /**
     * Same setup as the cover page; updateHeader gives it the muted header and still builds a
     * toolbar, where the mute-user item shows when the section has a profile link.
     */
    fun setMutedPage() {
        hideTitle()
        headerOverride = true
        mutedPage = true
        alwaysHideSeperator = true
        fullBleed = false
        setInvertedBackground(false)
    }

    /** A topic's first page: it shows the topic's own header (TopicHeaderView) rather than a toolbar. */
    fun setTopicPage() {
        hideTitle()
        headerOverride = true
        // updateHeader checks profilePage before topicPage, so a page given both gets the profile
        // header.
        topicPage = true
        fullBleed = false
        setInvertedBackground(false)
    }

    /**
     * updateHeader builds the profile header, with subsections when given, and no toolbar.
     */
    fun setProfilePage() {
        hideTitle()
        headerOverride = true
        profilePage = true
        fullBleed = false
        setInvertedBackground(false)
    }

    open val pageCount: Int
        get() = 0

    /**
     * Sets item view padding from the template areas. On phones it acts only when the page has
     * more than one item, and then only on full-bleed pages or image and video items. Other
     * devices get between padding inside and outside padding at page edges, with zero padding for
     * full-bleed image or untyped items and for sections and audio.
     */
    fun applyItemPadding(betweenPadding: Int, outsidePadding: Int) {
        var outsidePadding = outsidePadding
        val isPortrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val numViews = itemViewHolders.size
        if (FlipboardManager.instance.isPhone) {
            if (items.size > 1) {
                for (i in 0 until numViews) {
                    val item = items[i]
                    if (fullBleed || item.isImage || item.isVideo) {
                        val area = template.getAreas(isPortrait)[i]
                        val v = itemViewHolders[i].view
                        var leftPadding = v.paddingLeft
                        val topPadding = v.paddingTop
                        var rightPadding = v.paddingRight
                        val bottomPadding = v.paddingBottom
                        // Phones ignore the outsidePadding argument and use item_space on any side
                        // not at the page edge.
                        outsidePadding = resources.getDimensionPixelSize(R.dimen.item_space)
                        if (area.getX(isPortrait) > 0) {
                            leftPadding = outsidePadding
                        }
                        // Example: an area at x 0.5 with width 0.5 gets left padding but keeps its
                        // right padding, since 0.5 + 0.5 is not below 0.99. Sums just under 1 also
                        // count as reaching the right edge.
                        if (area.getX(isPortrait) + area.getWidth(isPortrait) < .99) {
                            rightPadding = outsidePadding
                        }
                        v.setPadding(leftPadding, topPadding, rightPadding, bottomPadding)
                    }
                }
            }
        } else {
            for (i in 0 until numViews) {
                val v = itemViewHolders[i].view
                val area = template.getAreas(isPortrait)[i]
                val item = items[i]
                if (FlipboardManager.instance.isPhone && (item.type == null || item.isImage)) {
                    // Remove all padding if it has no type(to account for collections)
                    v.setPadding(0, 0, 0, 0)
                } else if (area.fullBleedLandscape || area.fullBleedPortrait) {
                    if (item.type == null || item.isImage) {
                        // If there's a photo, remove padding.
                        v.setPadding(0, 0, 0, 0)
                    }
                } else if (item.isVideo && FlipboardManager.instance.isPhone || item.isSection || item.isAudio) {
                    // Remove all padding for video pages.
                    v.setPadding(0, 0, 0, 0)
                } else {
                    // Example: an area at x 0 with width 0.5 gets outside padding on the left and
                    // between padding on the right; the right edge is found by exact comparison
                    // with 1.
                    val left = if (area.getX(isPortrait) == 0f) outsidePadding else betweenPadding
                    val top = betweenPadding
                    val right = if (area.getX(isPortrait) + area.getWidth(isPortrait) == 1f) outsidePadding else betweenPadding
                    val bottom = betweenPadding
                    v.setPadding(left, top, right, bottom)
                }
            }
            // On full-bleed pages a typed first item that is not a post loses all padding;
            // fullMargin then leaves the first view only its top padding.
            if (fullBleed && items.size > 0 && items[0].type != null && !items[0].isPost) {
                itemViewHolders[0].view.setPadding(0, 0, 0, 0)
            }
            if (fullMargin) {
                val v = itemViewHolders[0].view
                v.setPadding(0, v.paddingTop, 0, 0)
            }
        }
    }

    /**
     * Whether the items on this page are reported when the page becomes active.
     */
    open fun shouldReportItems(): Boolean {
        return true
    }

    /**
     * Only groups with open measurement verification get a session; a new one replaces the
     * previous reference.
     */
    fun createMeasurementSession() {
        group.openMeasurementVerification?.let {
            openMeasurementSession = VerifiedNativeAd.create(this, context, it)
        }
    }

    override val view: SectionPageView
        get() = this

    /**
     * Draws the page, then the scrubber for the container's page index; the parent must be a
     * FlippingContainer or the cast throws.
     */
    override fun drawPage(canvas: Canvas, pageNumber: Int) {
        draw(canvas)
        val container = parent as FlippingContainer
        scrubber?.drawScrubber(canvas, container.pageIndex)
    }

    /** The paint of what a page draws of its own ([drawContent]). */
    private val contentPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Runs only because init clears will-not-draw; subclass content is drawn with the shared
     * anti-aliased paint before the children are.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawContent(canvas, contentPaint)
    }

    /**
     * Draws what the page shows of its own under its item views; a plain page of items draws
     * nothing, and pages of another kind (ads, invitations) say what they draw.
     */
    protected open fun drawContent(canvas: Canvas, textPaint: Paint) {}

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        // Draw the scores for debugging
        if (debugPaint != null && layouts.isEnabled) {
            drawScores(canvas, debugPaint)
        }
    }

    /**
     * Forwards the state to the visibility tracker. On activation, when this page reports items,
     * it rebuilds itemsOnPage and pairs item views with those items by index; the pairing stops at
     * the shorter list. Each item's display metric is tracked, falling back to that of the item it
     * refers to. Pagebox pages also log their display. Returns active.
     */
    override fun setActive(active: Boolean): Boolean {
        visibilityTracker.setActive(active)
        if (active && shouldReportItems()) {
            // List items are reported through the items they refer to
            itemsOnPage = ArrayList(items.size)
            for (item in items) {
                if (item.isType("list")) {
                    item.referredByItems?.let { itemsOnPage.addAll(it) }
                    continue
                }
                itemsOnPage.add(item)
            }
            l_2.d0(itemViewHolders.zip(itemsOnPage)).subscribeOnIo()
                    .E { reportShownItems(it) }
                    .b(EmptyConsumer())
            itemsOnPage.mapNotNull { it.metricValues?.display ?: it.refersTo?.metricValues?.display }
                    .forEach { AdMetricsReporter.trackMetric(it, null, false, false) }
        }
        if (active && group.isPageboxUsed) {
            logPageboxDisplay()
        }
        return active
    }

    /**
     * Resets the impression count, then counts every ad event whose ad is the same object as the
     * first item's flint ad, until onHidden disposes the subscription. A franchise flint ad with a
     * dfp custom template ad has its impression reported at once, and the measurement session, if
     * any, is shown.
     */
    override fun onVisible() {
        adImpressionCount.set(0)

        // Count impressions of this page's flint ad until the page is closed
        flintAdSubscription = AdMetricsReporter.adEvents.observable.E { ad: Ad ->
            val item = group.items.firstOrNull()
            if (ad === item?.flintAd) {
                adImpressionCount.incrementAndGet()
            }
        }.s0()

        // report flint impression metrics
        val flintAd = group.franchiseMeta?.item?.flintAd

        if (flintAd != null && flintAd.item?.dfpNativeCustomTemplateAd != null) {
            AdMetricsReporter.reportMetric(flintAd.impressionValue, AdMetricsReporter.MetricType.IMPRESSION, flintAd.impression_tracking_urls, flintAd, this)
        }

        openMeasurementSession?.apply {
            this.show()
        }
    }

    /**
     * For pages that are not ad pages, reports the franchise flint ad's viewed URL with the time
     * shown, the number of reported items and the impressions counted since onVisible. It then
     * stops counting, releases the session, destroys the dfp ad and creates a new session so the
     * next onVisible has one to show.
     */
    override fun onHidden(timeSpentMillis: Long) {
        if (group.pageType != Group.LoadState.AD) {
            // retrieve ad metrics from the franchise's flint ad
            val flintAd = group.franchiseMeta?.item?.flintAd
            val viewerUrl = flintAd?.metric_values?.viewed
            if (viewerUrl != null) {
                AdMetricsReporter.reportViewed(viewerUrl,
                        timeSpentMillis, itemsOnPage.size, adImpressionCount.get(), false)
            }
        }

        flintAdSubscription?.dispose()
        flintAdSubscription = null

        openMeasurementSession?.release()

        // Destroy dfp ad if exists
        val flintAd: Ad? = group.franchiseMeta?.item?.flintAd
        flintAd?.item?.dfpNativeCustomTemplateAd?.destroy()

        createMeasurementSession()
    }

    override fun getCurrentPage(): Int {
        return 0
    }

    open fun setNextViewIndex(index: Int) {}

    /**
     * Opens the subsection picker; the topic title set up in updateHeader calls this when tapped.
     */
    private fun openSubsectionMenu(subsections: List<ValidSectionLink>, onSubsectionSelected: ((ValidSectionLink) -> Unit)?) {
        SubsectionPicker(getActivity(this), section, parentSection, subsections, onSubsectionSelected).show()
    }

    /**
     * Item views must arrive in template order; any past template.numberOfItems are dropped with a
     * warning. When the last one arrives, the sub-views container is set up from the full list, or
     * hidden on section tile pages (so sectionTilePage must be set before then), and the header is
     * moved to the last child.
     */
    fun addItemView(viewHolder: StatusItemViewContract) {
        if (itemViewHolders.size >= template.numberOfItems) {
            if (Logger.main.isEnabled) {
                Log.w(Logger.tag, "Too many items added to page, max allowed: " + template.numberOfItems)
            }
            return
        }
        itemViewHolders.add(viewHolder)
        addView(viewHolder.view)

        if (itemViewHolders.size == template.numberOfItems) {
            if (!sectionTilePage) {
                subViewsContainer.setup(template, items, itemViewHolders, fullBleed)
            } else {
                subViewsContainer.visibility = GONE
            }
            if (headerView != null) {
                bringChildToFront(headerView)
            }
        }
    }

    /**
     * The result depends on the type of the child at index: item views give index − 1, the
     * sub-views container gives childCount − 2 when the group shows a header, and the header (or
     * the container on a headerless page) gives childCount − 1. Example with children [container,
     * item, item, header]: index 1 and 2 give 0 and 1, index 0 gives 2, index 3 gives 3.
     */
    override fun getChildDrawingOrder(childCount: Int, index: Int): Int {
        val v = getChildAt(index)
        return when {
            v !is SectionHeaderView && v !is SectionPageSubViews -> {
                index - 1
            }
            v is SectionPageSubViews && !group.hideHeader -> {
                childCount - 2
            }
            else -> {
                childCount - 1
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val currentUser = FlipboardManager.instance.currentUser

        // Subscriptions are bound to this view, so they are tied to its attachment.
        // The user's item events: a muted author or source hides all its items on the page, any
        // other (not interested, off topic, flagged, paywall report) hides the item itself.
        currentUser.events.events().bind(this).t0 { event ->
            when (event.type) {
                User.UserEventType.MUTED_ITEM -> group.items.filter(section::isItemMuted).forEach { replaceWithFlaggedItem(it, R.string.story_hidden_label_title) }
                // Unmuting is handled by the next subscription, which restores the hidden items of
                // that domain.
                User.UserEventType.UNMUTED_SOURCE -> {}
                else -> replaceWithFlaggedItem(event.item, R.string.story_hidden_label_title)
            }
        }

        // Restores the original views of items from the unmuted source domain; other event types
        // do nothing here.
        currentUser.events.events().bind(this).t0 { event ->
            when (event.type) {
                User.UserEventType.UNMUTED_SOURCE -> event.item.sourceDomain?.let(this::updateItemsForDomain)
                else -> {
                }
            }
        }

        // Only follow changes for a section with this page's remote id refresh the follow part of
        // the header's toolbar.
        User.globalEvents()
                .L { it is FollowingChangedEvent }
                .e0 { it as FollowingChangedEvent }
                .bind(this)
                .observeOnMain()
                .E { followingChangedEvent ->
                    if (section.remoteId == followingChangedEvent.section.remoteId) updateFollowToolbar(headerView?.toolbar, section)
                }
                .b(EmptyConsumer())

        // On a meta change the visible title text is replaced only when it differs from the
        // section title, and the follow setup is redone.
        section.changeEvents.events().bind(this).L {
            it is Section.ChangeEvent.MetaChanged
        }.observeOnMain().t0 {
            val toolbar = headerView?.toolbar
            val titleView = toolbar?.customTitleView
            val title = titleView?.findViewById<View?>(R.id.header_title) as TextView?
            if (title?.visibility == VISIBLE && title.text != section.title) {
                title.text = section.title
            }
            updateFollowToolbar(headerView?.toolbar, section)
        }
        // Only user state changes of this very section toggle the report-user item.
        Section.eventBus.events()
                .bind(this)
                .L { sectionEvent -> sectionEvent.section == section && sectionEvent is Section.SectionEvent.UserStateChanged }
                .observeOnMain()
                .t0 {
                    headerView?.toolbar?.setMenuItemVisibility(R.id.section_report_user, reportUserVisibility)
                }
    }

    /**
     * Places each item at its area's fractions, with y scaled to the height left after scrubber
     * and header and then shifted below the header; top areas of a full-bleed page sit at 0.
     * Example: height 1000, header 100 and area y 0.5 give 900 × 0.5 + 100 = 550. Sizes come from
     * onMeasure. The header spans the top and the sub-views container sits at the origin.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        var height = bottom - top

        // Subtract scrubber height to get heights for views regardless of whether or not scrubber
        // is at top or bottom.
        scrubber?.let { height -= it.measuredChildHeight }

        val headerHeight = if (headerView != null && headerView!!.visibility != GONE) headerView?.measuredHeight
                ?: 0 else 0
        val extraHeight = height - headerHeight

        // Layout items
        for (i in 0 until itemViewHolders.size) {
            val v = itemViewHolders[i].view
            // There should only ever be one area per item view
            val area = template.getAreas(landscape)[i]

            val subX = (width * area.getX(landscape)).toInt()
            var subY = (extraHeight * area.getY(landscape)).toInt()

            // Go ahead and set the y offset to 0 if it should be at the top
            subY = if (fullBleed && area.getY(landscape) == 0f) {
                0
            } else {
                subY + headerHeight
            }
            v.layout(subX, subY, subX + v.measuredWidth, subY + v.measuredHeight)
        }

        when (headerView) {
            null -> {
            }
            else -> {
                if (headerView!!.visibility != GONE) {
                    headerView!!.layout(0, 0, width, headerView!!.measuredHeight)
                }
            }
        }
        // Layout the sub views container over everything.
        subViewsContainer.layout(0, 0, subViewsContainer.measuredWidth, subViewsContainer.measuredHeight)
    }

    /**
     * Measures the header at full width with unspecified height and subtracts it and the scrubber
     * from the height the areas share. landscape becomes true when the width is less than that
     * height, e.g. 1080 wide with 1600 left. Items are measured in two passes, and the container
     * gets the full page size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        var extraHeight = height

        // Subtract scrubber height from total height to define sections.
        scrubber?.let {
            // The scrubber is measured here only while its measured height is still 0.
            if (it.measuredHeight == 0) {
                it.measure(widthMeasureSpec, heightMeasureSpec)
            }
            extraHeight -= it.measuredChildHeight
        }

        // Measure header
        var headerHeight = 0
        when (headerView) {
            null -> {}
            else -> {
                if (headerView!!.visibility != GONE) {
                    headerView!!.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED))
                    headerHeight = headerView!!.measuredHeight
                }
            }
        }
        extraHeight -= headerHeight
        landscape = width < extraHeight

        // The first pass measures all of the items and has them only measure to MeasureSpec.EXACTLY.
        // This way the views tell us how much space they need to lay themselves out (images/embeds etc.)
        // The second pass takes all the views that have a common image layout in a ItemPostView and
        // computes the average width of the images so that their widths can match and line up nicely.
        measureItemViews(width, extraHeight, itemViewHolders, 0)
        var numImageOnRight = 0
        var widthSum = 0
        for (i in itemViewHolders.indices) {
            val v = itemViewHolders[i].view
            val area = template.getAreas(landscape)[i]
            val item = items[i]
            if (isImageRightPostItem(item, area, v)) {
                widthSum += (v as FeedItemPostView).commonImageWidth
                numImageOnRight++
            }
        }
        // Example: two image-right views with image widths 300 and 340 average to 320 and are both
        // measured again with it; a single such view keeps its own width.
        if (numImageOnRight > 1) {
            val avgCommonWidth = widthSum / numImageOnRight
            measureItemViews(width, extraHeight, itemViewHolders, avgCommonWidth)
        }
        // Measure the sub views container over everything, pass in the portrait mode boolean state
        // so that the sub views know if they pay attention to pairs vertically or horizontally
        subViewsContainer.apply {
            this.setSubViewsOrientation(landscape)
            this.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }

        setMeasuredDimension(width, height)
    }

    /**
     * Builds the header for the page kind, checked in order: magazine cover (no toolbar), profile
     * and topic (their own headers, no toolbar), muted, cover, franchise title, then a plain page,
     * where a subsection of a topic gets a topic title instead of a toolbar. A toolbar is taken
     * from the pool when one matches the text colour, else inflated and configured; per-page state
     * is then applied either way. Without a header view it does nothing.
     */
    fun updateHeader(mastheadClickListener: View.OnClickListener,
                     menuItemClickListener: Toolbar.OnMenuItemClickListener?, onUpClickListener: View.OnClickListener,
                     isOpenedFromThirdParty: Boolean,
                     followButtonEnabled: Boolean,
                     reuse: ToolbarPool?,
                     subsections: List<ValidSectionLink>?,
                     subsectionsBarState: TopicSpaceController.ParcelableHolder?,
                     onSubsectionSelected: ((ValidSectionLink) -> Unit)?,
    ) {
        if (headerView == null) return
        // Defaults: the divider hides when forced or on an image page that is not full bleed;
        // light text goes with an inverted background or a full-bleed page without header
        // override.
        var hideDivider = alwaysHideSeperator || !fullBleed && imagePage
        var headerUsesLightText = invertedBackground || fullBleed && !headerOverride
        var needToolbar = true
        val context = context
        if (magazineCoverPage) {
            // We deliberately don't set a toolbar for this
            needToolbar = false
        } else if (profilePage) {
            // For profile pages, set profile toolbar
            headerView?.setupProfileHeader(section, parentSection, navFrom, subsections, subsectionsBarState, onSubsectionSelected)
            needToolbar = false
        } else if (topicPage) {
            // The topic's header has its own back button and menu.
            headerView?.setupTopicHeader(section, parentSection, navFrom, subsections, subsectionsBarState, onSubsectionSelected)
            needToolbar = false
        } else if (mutedPage) {
            headerView?.setupMutedHeader(section)
            needToolbar = true
        } else if (coverPage) {
            headerView?.setupCoverHeader(section)
            headerUsesLightText = true
        } else if (group.franchiseMeta?.title?.isBlank() == false) {
            headerView?.setupFranchiseHeader(section, group.franchiseMeta)
            headerUsesLightText = false
            hideDivider = true
        } else {
            if (headerUsesLightText && !headerOverride && useDefaultBackground) {
                headerView?.setBackgroundResource(R.drawable.top_text_gradient)
            }
            if (subsections != null) {
                val parentSection = parentSection
                if (parentSection != null && parentSection.isTopic) {
                    val parentName = parentSection.title
                    var nameWithSubsection: CharSequence? = parentName
                    val currentSubsection = subsections.firstOrNull { it.remoteId == section.remoteId }
                    val subsectionTitle = currentSubsection?.title

                    if (subsectionTitle != null && subsectionTitle != parentName) {
                        // Example: parent "Sports" and current subsection "Tennis" give
                        // "Sports:\nTennis"; without a subsection title, or when it equals the
                        // parent's name, only the parent's name is shown.
                        nameWithSubsection = "$parentName:\n$subsectionTitle"
                    }

                    if (parentSection.isTopic) {
                        nameWithSubsection = nameWithSubsection?.withTopicHeading()
                    }

                    val titleColor = if (headerUsesLightText) {
                        ViewUtils.getColor(context, R.color.white)
                    } else {
                        ViewUtils.getThemeColor(context, R.attr.textPrimary)
                    }
                    headerView?.setTopicTitle(nameWithSubsection, titleColor, onUpClickListener) {
                        openSubsectionMenu(subsections, onSubsectionSelected)
                    }
                    needToolbar = false
                }
            }
        }
        if (!needToolbar) return
        val user = FlipboardManager.instance.currentUser

        var toolbar: FLToolbar? = null
        if (reuse != null) {
            // The pooled toolbar must match headerUsesLightText through its inverted state;
            // removeAt takes it out of the pool.
            val index = reuse.views().indexOfFirst { it is FLToolbar && it.inverted == headerUsesLightText }
            if (index >= 0) {
                toolbar = reuse.views().removeAt(index) as FLToolbar
            }
        }
        if (toolbar != null && toolbar.parent != null) {
            // A toolbar that still has a parent is not reused
            CrashReporter.logNonFatal(IllegalStateException("Somehow the toolbar already had a parent"),
                    "Type of parent is : " + toolbar.parent::class)
        }
        // A reused toolbar skips this block, so the listener, menu and the items set here come
        // only from inflation.
        if (toolbar == null || toolbar.parent != null) {
            val layout = if (headerUsesLightText) R.layout.toolbar_inverted else R.layout.toolbar_regular
            toolbar = (LayoutInflater.from(context).inflate(layout, this, false) as FLToolbar)
            if (menuItemClickListener != null) {
                toolbar.addMenuItemClickListener(menuItemClickListener)
            }
            toolbar.inflateMenu(R.menu.section_screen)
            // Back-to-top hides on the feed's first page; search shows only on tablets.
            toolbar.setMenuItemVisibility(R.id.section_to_top, !firstPageInFeed)
            toolbar.setMenuItemVisibility(R.id.section_flip_into, !section.isFlipIntoHidden)
            val instance2 = FlipboardManager.instance
            toolbar.setMenuItemVisibility(R.id.section_open_search, instance2.isTablet)
            toolbar.setMenuItemVisibility(R.id.section_report_user, reportUserVisibility)
            toolbar.setCustomTitleView(R.layout.section_title_view)
            toolbar.bindSection(section)
            toolbar.setMenuItemVisibility(
                    R.id.section_block_user_toggle,
                    section.isProfile() && section.userId != null && !section.isOwnProfile
            )
            val newToggleTitle = context.getString(
                    if (section.isBlocked()) R.string.unblock_user_with_name else R.string.block_user_with_name,
                    section.title
            )
            toolbar.setMenuItemTitle(R.id.section_block_user_toggle, newToggleTitle)
            toolbar.configure(true, isOpenedFromThirdParty, null)
            // The prominence item's title names the section's density; it hides when opened from a
            // third party or when isBoxerApp holds.
            if (!isOpenedFromThirdParty && !instance2.isBoxerApp) {
                val densityName = SettingsDensityActivity.densityDisplayName(section.itemDensity, true)
                val title = "${mgr.resources.getString(R.string.prominence_override_density_display)}: $densityName"
                toolbar.setMenuItemTitle(R.id.section_item_prominence_override, title)
            } else {
                toolbar.setMenuItemVisibility(R.id.section_item_prominence_override, false)
            }
        }
        // From here on, state is applied to new and reused toolbars alike.
        if (coverPage) {
            toolbar.showNavView(section, navFrom)
        } else {
            toolbar.hideNavView()
        }
        isSectionCoverPage = group.items.firstOrNull()?.isSectionCover ?: false

        toolbar.setMenuItemState(R.id.section_share_button, section.canShare() || coverPage || section.isProfile() || section.isTopic, 0)
        val shareItem = toolbar.menu.findItem(R.id.section_share_button)
        val actionView = shareItem.actionView
        if (actionView != null) {
            // The share item's action view takes its own clicks, so it forwards them to the page's
            // share listener.
            actionView.setOnClickListener { this.menuItemClickListener.onMenuItemClick(shareItem) }
        }
        val alwaysShow = section.isMagazine() && section.isUserOwned()
        toolbar.addMenuItemClickListener(this.menuItemClickListener)
        // Remove-self-as-contributor shows only on a section cover page for a contributor and
        // never on the user's own magazine.
        val showRemoveContributor = !alwaysShow && mgr.currentUser.isContributor(section)
        toolbar.setMenuItemVisibility(R.id.section_remove_self_as_contributor, isSectionCoverPage && showRemoveContributor)

        toolbar.setMenuItemState(R.id.section_create_flip, section.canCreateFlip(user), 2)

        toolbar.setMenuItemVisibility(R.id.section_mute_user, mutedPage && section.meta.profileSectionLink != null)
        toolbar.setMenuItemVisibility(R.id.section_view_on_web, section.meta.sourceURL != null && section.service != "flipboard")

        // The title is a tappable masthead unless opened from a third party; a valid logo for the
        // current text colour replaces the text title.
        val titleView = toolbar.customTitleView
        if (titleView != null) {
            titleView.visibility = if (titleHidden) GONE else VISIBLE
            if (!isOpenedFromThirdParty) {
                titleView.setOnClickListener(mastheadClickListener)

                val title = titleView.findViewById<View?>(R.id.header_title) as FLTextIntf
                val meta = section.meta
                val logoImage = if (headerUsesLightText) meta.mastheadLogoLight else meta.mastheadLogoDark
                if (logoImage != null && logoImage.hasValidUrl()) {
                    val image = titleView.findViewById<View?>(R.id.header_title_image) as FLMediaView
                    image.setScaleType(ImageView.ScaleType.CENTER_INSIDE)
                    ImageManager.newRequestBuilder(titleView.context)
                            .withImage(logoImage)
                            .intoMediaView(image)
                    image.visibility = VISIBLE
                    title.setVisibility(GONE)
                } else {
                    title.setText(section.title)
                    title.setTextColor(
                            if (headerUsesLightText) {
                                ViewUtils.getColor(titleView.context, R.color.text_white)
                            } else {
                                ViewUtils.getThemeColor(titleView.context, R.attr.textPrimary)
                            }
                    )
                }
                val dropArrow = titleView.findViewById<View?>(R.id.header_drop_arrow) as ImageView
                if (section.isHeaderArrowHidden) {
                    dropArrow.visibility = GONE
                } else {
                    val color = if (headerUsesLightText) {
                        Color.WHITE
                    } else {
                        ViewUtils.getThemeColor(titleView.context, R.attr.buttonDefault)
                    }
                    dropArrow.setColorFilter(ColorFilters.fromColor(color))
                    dropArrow.setOnClickListener { view: View? ->
                        // Forward the click event to our toolbar's title view when the drop arrow is
                        // clicked. This makes the entire title view tappable.
                        titleView.performClick()
                    }
                }
            }
        }
        toolbar.dividerEnabled = !hideDivider
        // Follow is off when opened from a third party unless the page is muted; otherwise it
        // needs followButtonEnabled, following allowed for the user, and no section cover page.
        // updateFollowToolbar applies it before the toolbar is handed to the header.
        followEnabled = if (isOpenedFromThirdParty && !mutedPage) false else followButtonEnabled && !user.isFollowingDisabled() && !isSectionCoverPage
        updateFollowToolbar(toolbar, section)
        headerView?.toolbar = toolbar
    }



    /** The page's own background colour (e.g. a video ad's); the header's text goes light on it. None: unchanged. */
    var headerBackground: Int? = null
        set(backgroundColor) {
            field = backgroundColor
            // A null clears the stored value but leaves the background and the text flags as they
            // were.
            if (backgroundColor == null) return
            invertedBackground = true
            useDefaultBackground = false
            setBackgroundColor(backgroundColor)
        }





    /**
     * Binds item i to view holder i with both sections and gives paged views the pagebox hints.
     * When there are more items than views, the mismatch is logged as a non-fatal with the items
     * as JSON and the extra items stay unbound. Image, video and audio pages use the image-page
     * margin inside and outside, others the between and outside sizes; a measurement session is
     * created last.
     */
    fun refreshItems() {
        // bind views
        for (i in 0 until items.size) {
            val item = items[i]

            if (i < itemViewHolders.size) {
                val v = itemViewHolders[i]
                v.bind(parentSection, section, item)

                if (v is PagedItemView) { // sets pagebox hints for PagedItemView
                    v.setPagebox(group.pagebox)
                }
            } else {
                CrashReporter.logNonFatal(IllegalStateException("SectionPage: number of itemViewHolders mismatch with number of items"),
                        JsonParser.toJson(items) + "\n\nnumber of items = " + items.size
                                + "\nnumber of itemViewHolders = " + itemViewHolders.size)
            }
        }
        if (imagePage || videoPage || audioPage) {
            applyItemPadding(resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin),
                    resources.getDimensionPixelSize(R.dimen.section_item_image_page_margin))
        } else {
            applyItemPadding(resources.getDimensionPixelSize(R.dimen.section_item_between),
                    resources.getDimensionPixelSize(R.dimen.section_item_outside))
        }
        createMeasurementSession()
    }

    /**
     * Draws the score of each item on this page next to it, for debugging.
     */
    protected open fun drawScores(canvas: Canvas, textPaint: Paint) {
        if (itemViewHolders.isEmpty()) {
            return
        }
        val width = canvas.width
        // Heights leave out the action bar; each score with its reasons from Group.scoreItem is
        // drawn 50 px right of the view's left at its vertical middle, and areas beyond the added
        // views are skipped.
        val height = canvas.height - resources.getDimensionPixelSize(R.dimen.action_bar_height)
        val areas = template.getAreas(landscape)
        for (i in areas.indices) {
            if (i >= itemViewHolders.size) {
                break
            }
            val viewHolder = itemViewHolders[i]
            val view = viewHolder.view
            val builder = StringBuilder()

            canvas.drawText("Score: "
                        + Group.scoreItem(width, height, areas[i], section, items[i], landscape, builder)
                        + " why: "
                        + builder,
                view.x + 50,
                view.y + view.height / 2,
                textPaint)
        }
    }

    /**
     * Hides the title at once when a toolbar exists and records it so updateHeader keeps it
     * hidden; the separator is hidden too.
     */
    fun hideTitle() {
        titleHidden = true
        headerView?.toolbar?.customTitleView?.visibility = GONE
        alwaysHideSeperator = true
    }
}
