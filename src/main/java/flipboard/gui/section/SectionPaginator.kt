/*
 * Turns a section's feed items into an ordered list of pages (groups) for a pager and places ads
 * into that list. Load-state events from the section add items to ungroupedItems.
 * groupUngroupedItems then lays the pending items out into pages once the view has a size. Native
 * ads wait in pendingAd until a page exists far enough past the current one, while full page ads
 * are inserted at the page index the ad controller gives. Every assignment to groups rebuilds
 * seenItems, clamps currentPage, posts the list to notifyChanged on the UI thread and calls
 * updateRefresher, which may start ad fetching. start builds the first pages and subscriptions,
 * and destroy disposes them.
 */
package flipboard.gui.section

import ads.AdConfig
import ads.reporting.destroyAd
import ads.reporting.shouldUseBrandSafety
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import androidx.core.os.BundleCompat
import androidx.lifecycle.lifecycleScope
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.consent.ConsentManager
import content.SpecialGroupType
import flipboard.activities.FlipboardActivity
import flipboard.app.flipping.FlipEvents
import flipboard.core.R
import flipboard.gui.MraidAdItemView
import flipboard.json.JsonParser
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.service.AdMetricsReporter
import flipboard.service.FlipboardManager
import flipboard.service.PageTracker
import flipboard.service.Section
import flipboard.service.SectionLinkHandler
import flipboard.service.fetchMore
import flipboard.service.fetchNew
import flipboard.service.isValidItem
import flipboard.service.reserveAdSlot
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BrandSafetyChecker
import flipboard.util.Logger
import kotlinx.coroutines.launch
import lifecycle.LifecycleBinder
import rxutil.NoOpObserver as SilentObserver
import io.reactivex.rxjava3.disposables.Disposable
import util.RxUtils
import ui.ViewUtils
import ads.ItemListUtils
import usage.UsageEventFactory
import usage.UsageEvents
import ads.CrashReporter
import utils.RateMeHelper
import utils.excludingItemsIn
import kotlin.reflect.KProperty

/**
 * notifyChanged receives each new page list on the UI thread. suppressCover makes items added
 * through load events skip section covers. inHomeCarousel makes the first page a cover page.
 */
class SectionPaginator(
    val section: Section,
    private val notifyChanged: (List<Group>) -> Unit,
    private val suppressCover: Boolean,
    val activity: FlipboardActivity,
    val inHomeCarousel: Boolean,
    private val usageTracker: SectionViewUsageTracker,
    val originalNavFrom: String,
    private val openSocialCard: Boolean
) {
    /**
     * Native ad waiting for a usable page index. placePendingAd clears it once the ad is placed or
     * dropped, and updateRefresher clears it after fetching ads.
     */
    private var pendingAd: AdMetricsReporter.AdSlotHolder? = null
    /**
     * Index of the page the pager shows. onPageSelected sets it, and the groups setter keeps it
     * inside 0..groups.size-1, or at 0 when there are no pages.
     */
    private var currentPage = 0
    /**
     * Subscription to the section's load events, made in start and disposed in destroy.
     */
    private var fetchSubscription: Disposable? = null
    private var refreshDisposable: Disposable? = null
    /**
     * Set once the preselected first item has been opened, so that item opens at most once per
     * paginator.
     */
    private var preselected = false

    /**
     * Sent when the user reaches the end of the content in the non looping section. Used to ensure we send the event only once.
     */
    private var endOfFeedSent = false

    // When set, the next grouping pass starts from an empty page list and replaces the current pages
    private var groupingPending = false
    /**
     * Size of the pager view. Both stay 0 until setViewSize, and page layout and cover creation
     * wait for positive values.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    /**
     * Extra subscriptions owned by the paginator. destroy disposes them and sets this to null,
     * after which the null-safe add in start does nothing.
     */
    private var disposables: MutableList<Disposable>? = ArrayList()
    /**
     * loadingGroup and endGroup are single instances made once. Page lists gain and lose them
     * through contains, plus and minus, so they are found by equality.
     */
    private val loadingGroup: Group
    private val endGroup: Group

    init {
        val factory = SectionPageFactory
        loadingGroup = factory.createLoadingGroup()
        endGroup = factory.createNoContentGroup()
    }

    /**
     * Given createPageAfterCurrentGroup as its callback, and reset on every load start that is not
     * a load-more.
     */
    val refresher = Refresher(section, ::createPageAfterCurrentGroup)
    /**
     * entered and adsNeedInit are ObservableFlag delegates, so setting either one to true calls
     * updateRefresher.
     */
    var entered by ObservableFlag(false)
    private var adsNeedInit by ObservableFlag(true)

    /**
     * Items not yet laid out into pages. The setter first removes duplicates within the new list
     * and logs how many there were. Unless groupingPending is set, it also removes non-ad items
     * already on a page and logs each one. Example: setting [a, b, b] while a is already on a page
     * stores [b], logs one duplicate and logs one already-grouped item.
     */
    private var ungroupedItems: List<FeedItem> = emptyList()
        @Synchronized set(value) {
            val filteredList = value.distinct()
            val numberOfDuplicates = value.size - filteredList.size
            if (numberOfDuplicates > 0) {
                CrashReporter.logNonFatal(
                    IllegalStateException("Duplicate ungrouped items in paginator"),
                    "There were $numberOfDuplicates duplicate items. Section is ${section.sectionId}"
                )
            }
            if (!groupingPending) {
                // Items with a flintAd are exempt, so an ad item is kept even if a page already
                // holds it.
                val (dupes, unique) = filteredList.partition { it.flintAd == null && seenItems.contains(it) }
                if (dupes.isNotEmpty()) {
                    dupes.forEach {
                        val crashlytics = FirebaseCrashlytics.getInstance()
                        crashlytics.log("Duplicate item: ${JsonParser.toJson(it)}")
                        val ad = it.flintAd
                        if (ad != null) {
                            crashlytics.log("Ad for dupe: $ad")
                        }
                    }
                    CrashReporter.logNonFatal(
                        IllegalStateException("Ungrouped items in paginator that were already grouped"),
                        "There were ${dupes.size} duplicate items. Section is ${section.sectionId}"
                    )
                }
                field = unique
            } else {
                // During a regrouping, seenItems still describes the pages about to be replaced,
                // so it is not used to filter.
                field = filteredList
            }
        }

    /**
     * Every item on any page. The groups setter rebuilds it, and it is used to reject items that
     * are already grouped.
     */
    private var seenItems: Set<FeedItem> = emptySet()

    /**
     * Pages shown by the pager. Each assignment triggers the full setter work, including a UI
     * notification, so callers build a new list and assign it rather than editing the list in
     * place.
     */
    var groups: List<Group> = emptyList()
        @Synchronized set(value) {
            field = value
            val items: MutableList<FeedItem> = ArrayList()
            for (group in value) {
                items.addAll(group.items)
            }
            seenItems = items.toSet()
            // Clamps currentPage to the new range. With an empty list, coerceAtMost(-1) followed
            // by coerceAtLeast(0) gives 0.
            currentPage = currentPage.coerceAtMost(groups.size - 1).coerceAtLeast(0)
            FlipboardManager.instance.postOnUiThread {
                notifyChanged(groups)
            }
            updateRefresher()
        }

    /**
     * Ad controller for this section. It reads the view size lazily through the Point supplier and
     * passes each received ad to onAdReceived.
     */
    var adController: AdMetricsReporter = AdMetricsReporter.createForSection(
        section.sectionId,
        { Point(viewWidth, viewHeight) },
        { onAdReceived(it!!) }
    )
        private set

    /**
     * Look-ahead page count: the ad insertion range plus the ad lookahead plus one. Example: a
     * range of 4 and a lookahead of 2 give 7.
     */
    private val loadingGroupTotal
        get(): Int {
            return (AdConfig.adInsertionRange() + AdConfig.adLookahead() + 1)
        }

    /**
     * Places the full page ad for the current page, if one is ready.
     */
    @Synchronized
    private fun sendViewedAd() {
        // Nothing is placed unless the controller says a full page ad can be placed now.
        if (!adController.canPlaceFullPageAd()) {
            return
        }
        val adLog = AdMetricsReporter.log
        if (currentPage >= 0 && currentPage < groups.size) {
            if (adLog.isEnabled) {
                Log.d(
                    if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                    "[AD-PLACING] Placing full page ad"
                )
            }
            // The ad's page is an insert index, so it may equal groups.size (an append) but must
            // not exceed it. Example: with 6 pages, page 6 appends and page 7 is logged as
            // invalid.
            val adHolder = adController.getFullPageAd(currentPage, groups)
            val asset = adHolder?.asset
            if (adHolder != null && asset != null && adHolder.ad.page <= groups.size) {
                val brandSafetyKeys = adHolder.brandSafetyKeys
                // An ad without brand safety keys is inserted at once. An ad with keys first has
                // the pages on both sides of its insert index checked.
                if (brandSafetyKeys == null) {
                    insertFullPageAd(adHolder)
                } else {
                    // These are the page before the insert index (page - 1) and the page at it
                    // (page). Either one is null at the edges of the list.
                    val previousItems = groups.getOrNull(adHolder.ad.page - 1)?.items
                    val nextItems = groups.getOrNull(adHolder.ad.page)?.items
                    // PageShiftByTwoHandler is attached to the check of the following page. When
                    // handed a Throwable, it moves the ad two pages later.
                    val nextCheck = nextItems?.let { items ->
                        BrandSafetyChecker.check(items, adHolder.ad, brandSafetyKeys).e(PageShiftByTwoHandler(adHolder))
                    }
                    // PageShiftByOneHandler is attached to the check of the preceding page. When
                    // handed a Throwable, it moves the ad one page later.
                    val previousCheck = previousItems?.let { items ->
                        BrandSafetyChecker.check(items, adHolder.ad, brandSafetyKeys).e(PageShiftByOneHandler(adHolder))
                    }
                    // Both checks are combined through RxUtils.subscribeOnIo. The chain is given
                    // onAdLoadStart, UnsafePositionErrorHandler, the flip events filtered by
                    // FlipStartedFilter, onAdLoadEnd, and an observer that ignores results.
                    RxUtils.subscribeOnIo(pb.b_2.h(listOfNotNull(nextCheck, previousCheck)).l<Any>())
                        .A { onAdLoadStart(adHolder) }
                        .C(UnsafePositionErrorHandler(adHolder))
                        .A0(FlipEvents.observable().L(FlipStartedFilter))
                        .z { onAdLoadEnd() }
                        .b(SilentObserver())
                }
            } else if (adLog.isEnabled) {
                Log.d(
                    if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                    "Ad was invalid :("
                )
            }
            // Returning here keeps the out-of-range log below for the case where currentPage is
            // not a valid page index.
            return
        }
        if (adLog.isEnabled) {
            Log.d(
                if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                "Index $currentPage is outside 0..${groups.size - 1}"
            )
        }
    }

    /**
     * Records the ad as placed in the controller before inserting its page at ad.page.
     */
    private fun onAdLoadStart(adHolder: AdMetricsReporter.AdSlotHolder) {
        adController.onFullPageAdPlaced(adHolder)
        insertFullPageAd(adHolder)
    }

    /**
     * Clears the controller's full page loading flag after the brand safety chain.
     */
    private fun onAdLoadEnd() {
        adController.setLoadingFullPageAd(false)
    }

    /**
     * Tries to insert the waiting native ad. If there are too few pages, the ad stays in
     * pendingAd, and onPageSelected, insertGroupAfterCurrent and placeMraidAd retry it later.
     */
    @Synchronized
    private fun placePendingAd() {
        val adHolder = pendingAd ?: return
        val ad = adHolder.ad ?: return
        // An ad without an item has nothing to show: it is dropped.
        val adItem = ad.item ?: run { pendingAd = null; return }
        // The content the ad points to, or the ad item itself when it points to nothing.
        val refersTo = adItem.refersTo ?: adItem

        // Insert index: one past the later of currentPage and the last seen page, but no earlier
        // than min_items_before_shown pages after the last ad. Example: currentPage 4,
        // lastSeenPageIndex 2, lastAdIndex 3 and min_items_before_shown 5 give max(5, 9) = 9.
        var adHitIndex = ic_coerce(
            currentPage.coerceAtLeast(adController.lastSeenPageIndex) + 1,
            adController.lastAdIndex + ad.min_items_before_shown + 1
        )

        val adLog = AdMetricsReporter.log
        if (adLog.isEnabled) {
            Log.d(
                if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                "[AD-PLACING] Trying to place ad at ${ad.min_items_before_shown} items away from last ad. (currentPage=${currentPage}, lastAdIndex=${adController.lastAdIndex}, insertIndex = $adHitIndex, grouped pages count = ${groups.size}, ungrouped items count = ${ungroupedItems.size})"
            )
        }

        // The index must name an existing page, so at least adHitIndex + 1 pages are needed.
        // Otherwise the ad stays pending.
        if (adHitIndex < groups.size) {
            val isAd = ad.shouldUseBrandSafety()

            if (adLog.isEnabled) {
                Log.d(
                    if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                    "(Is Brand Safety ad? $isAd)"
                )
            }
            // A brand safety ad must land at or before the last page marked isBrandSafetyOk, and
            // within the ad insertion range that ends at that page.
            if (AdConfig.isBrandSafetyEnabled() && isAd) {
                // position of the previous brand safety ad we can use to perform validation
                val lastAdInsertionIndex: Int = groups.indexOfLast { group ->
                    group.isBrandSafetyOk
                }
                // Example: a last safe page of 12 and an insertion range of 4 give a first
                // position of 9, so only indexes 9..12 are allowed.
                val firstAvailablePositionForAd = lastAdInsertionIndex - AdConfig.adInsertionRange() + 1

                // if so, we can't place it because lastAdInsertionIndex is not available
                if (lastAdInsertionIndex == -1 || adHitIndex > lastAdInsertionIndex) {
                    if (adLog.isEnabled) {
                        Log.d(
                            if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                            "> Drop Brand Safety ad(${ad.ad_type} - ${refersTo?.type}), it wants to be inserted at index $adHitIndex but lastAdInsertionIndex is $lastAdInsertionIndex"
                        )
                    }

                    // With no safe page at all, or with an index past the last safe page (13 in
                    // the example), the ad is dropped and handed back to the controller through
                    // discardAd.
                    pendingAd = null
                    adController.discardAd(adHolder, currentPage, groups)
                    return
                }

                // ok, it's in range, now verify if it's in ad range where FSA spec the requires it to be
                if (adHitIndex < firstAvailablePositionForAd) {
                    if (adLog.isEnabled) {
                        Log.d(
                            if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                            "> Brand Safety Ad insertion range position has changed, found first position in ad insertion range at $firstAvailablePositionForAd"
                        )
                    }

                    // An index before the range (7 in the example) is moved forward to the range's
                    // first position.
                    adHitIndex = firstAvailablePositionForAd
                }
            }

            // Full-bleed MRAID, DFP custom template, storyboard section and post ads each get a
            // page of their own at the insert index, and a DFP companion gets the next page.
            // refersTo falls back to adItem, so it is never null in this branch.
            if (adItem.isMraidFullBleed || refersTo?.isDfpCustomTemplateAd == true || refersTo?.isStoryboardSection == true || refersTo?.isPost == true) {
                // native ads and DFP custom template ads need their own group.
                reserveAdSlot(section, refersTo!!)
                val adGroup = Group(section, SectionPageFactory.getDefaultTemplate(), adItem, Group.LoadState.REGULAR)
                val newList = groups.toMutableList()
                newList.add(adHitIndex, adGroup)
                groups = newList
                pendingAd = null

                val companionAd = ad.dfp_companion_ad?.ad?.item
                if (companionAd != null) {
                    val companionGroup = SectionPageFactory.createSingleItemGroup(
                        section,
                        companionAd
                    )

                    // groups is read again after the first assignment, so the companion page lands
                    // right after the ad page.
                    val existingList = groups.toMutableList()
                    existingList.add(adHitIndex + 1, companionGroup)
                    groups = existingList
                }
                if (adLog.isEnabled) {
                    Log.d(
                        if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                        "FSA banner ad/direct native ad is placed at page index $adHitIndex"
                    )
                }
            } else {
                // A page holding a follow_discovery item counts as a custom cover and is never
                // merged with the ad.
                val isCustomCover = groups[adHitIndex].items.find { it.type == "follow_discovery" } != null
                // Merging the ad into the existing page is tried only when that page has at most
                // one item, no group item and no franchise metadata.
                val shouldWrapNativeGroup = groups[adHitIndex].items.size <= 1 && groups[adHitIndex].items.find { it.isGroup } == null && groups[adHitIndex].franchiseMeta == null
                // Franchise ads are laid out as franchise pages plus an optional companion page.
                // Other ads that cannot merge get a single-item page.
                val itemInserts: List<Group> = if (adItem.isGroup || !shouldWrapNativeGroup || isCustomCover) {
                    if (adItem.isGroup) {
                        val itemGroups = SectionPageFactory.layoutFranchise(
                            section,
                            adItem,
                            emptyList(),
                            viewWidth,
                            viewHeight
                        )
                        val companionAd = ad.dfp_companion_ad?.ad?.item
                        if (companionAd != null) {
                            itemGroups + SectionPageFactory.createSingleItemGroup(section, companionAd)
                        } else {
                            itemGroups
                        }
                    } else {
                        listOf(
                            Group(section, SectionPageFactory.getDefaultTemplate(), adItem, Group.LoadState.REGULAR)
                        )
                    }
                } else {
                    // Lays out the existing page's items plus the ad. If the first resulting page
                    // holds more than one item, the old page is removed so the merged page can
                    // replace it.
                    val itemsNewPage = groups[adHitIndex].items.plus(adItem)
                    val result = SectionPageFactory.layoutPage(
                        section,
                        itemsNewPage,
                        emptyList(),
                        ArrayList(),
                        viewWidth,
                        viewHeight,
                        false
                    )
                    val firstPage = result.first
                    if (firstPage != null && firstPage.items.size > 1) {
                        // wrapping the whole group with the native ad worked
                        val updatedExistingList = groups.toMutableList()
                        updatedExistingList.removeAt(adHitIndex)
                        groups = updatedExistingList
                        listOf(firstPage)
                    } else {
                        // default behavior, add as a new group
                        listOf(Group(section, SectionPageFactory.getDefaultTemplate(), adItem, Group.LoadState.REGULAR))
                    }
                }

                // All new pages go in at adHitIndex, so a merged page takes the place of the page
                // removed above.
                val existingList = groups.toMutableList()
                existingList.addAll(adHitIndex, itemInserts)
                groups = existingList
                pendingAd = null
                if (adLog.isEnabled) {
                    Log.d(
                        if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                        "native ad/promoted collection is placed at page index $adHitIndex "
                    )
                }
            }
        } else if (adLog.isEnabled) {
            Log.d(
                if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                "Couldn't insert because there weren't enough non-ads yet :("
            )
        }
    }

    /**
     * Returns value, raised to minimum when it is lower.
     */
    private fun ic_coerce(value: Int, minimum: Int): Int {
        return value.coerceAtLeast(minimum)
    }

    /**
     * Called by the ad controller. The placement work is posted to the UI thread and takes the
     * paginator lock again there, because the posted block runs after this synchronized method has
     * returned.
     */
    @Synchronized
    private fun onAdReceived(adHolder: AdMetricsReporter.AdSlotHolder) {
        val log = paginatorLog
        if (log.isEnabled) {
            Log.d(
                if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                "Got ad: ${adHolder.ad}"
            )
        }
        FlipboardManager.instance.postOnUiThread {
            synchronized(this) {
                // Native ads go through pendingAd. Any other ad is treated as a full page ad and
                // goes through sendViewedAd.
                if (adHolder.ad.isNative) {
                    val nativeLog = paginatorLog
                    if (nativeLog.isEnabled) {
                        Log.d(
                            if (nativeLog == Logger.main) Logger.tag else Logger.tag + ": " + nativeLog.name,
                            "It's native!"
                        )
                    }
                    val user = FlipboardManager.instance.user
                    // Ads whose item the user has hidden are ignored.
                    if (!user.isHidden(adHolder.ad.item, false)) {
                        // A still-waiting ad is only logged here. The assignments below replace
                        // it.
                        if (pendingAd != null) {
                            CrashReporter.logNonFatal(
                                IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                "Existing ad is:\n " + JsonParser.toJson(pendingAd) + "\n\nNew ad is:\n" + JsonParser.toJson(
                                    adHolder.ad
                                ) + "\n\nSame: " + (pendingAd === adHolder)
                            )
                        }
                        // An MRAID ad is placed only after its view has loaded. The view is kept
                        // on the holder, and its load callback calls placeMraidAd.
                        if (adHolder.ad.item?.isMraidAd == true) {
                            val mraidView = MraidAdItemView(activity, null)
                            mraidView.onMraidViewLoaded = {
                                placeMraidAd(adHolder)
                            }
                            mraidView.setAd(adHolder.ad.item)
                            adHolder.view = mraidView
                        } else {
                            pendingAd = adHolder
                            placePendingAd()
                        }
                    }
                } else {
                    val fullPageLog = paginatorLog
                    if (fullPageLog.isEnabled) {
                        Log.d(
                            if (fullPageLog == Logger.main) Logger.tag else Logger.tag + ": " + fullPageLog.name,
                            "It's full page!"
                        )
                    }
                    val adLog = AdMetricsReporter.log
                    if (adLog.isEnabled) {
                        Log.i(
                            if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                            "full page ad received with offset ${adHolder.ad.min_pages_before_shown}"
                        )
                    }
                    // sendViewedAd inserts the ad only if the controller can place a full page ad
                    // now.
                    sendViewedAd()
                }
            }
        }
    }

    /**
     * Runs from the MRAID view's load callback. pendingAd is set before placePendingAd, which
     * takes the paginator lock itself.
     */
    private fun placeMraidAd(adHolder: AdMetricsReporter.AdSlotHolder) {
        pendingAd = adHolder
        placePendingAd()
    }

    /**
     * Handles one item from an ItemAdded event. Invalid items are skipped, and so are section
     * covers when suppressCover is set.
     */
    @Synchronized
    private fun insertGroupAfterCurrent(item: FeedItem) {
        // Only adding valid items
        if (isValidItem(item)) {
            when {
                suppressCover && item.isSectionCover -> {
                    // Do nothing
                }
                else -> {
                    // The order matters: the item is queued, a waiting native ad gets a chance at
                    // the existing pages, pending items are grouped into pages, and then a full
                    // page ad may be inserted.
                    ungroupedItems = ungroupedItems + item
                    placePendingAd()
                    groupUngroupedItems()
                    sendViewedAd()
                }
            }
        }
    }

    /**
     * Inserts a single-item page for insertedItem after the current page, stepping over AD pages
     * and pages whose first item is an ad. If only such pages follow, the new page is appended.
     * Example: with currentPage 2, page 3 an AD page, page 4 starting with an ad item and page 5
     * regular, the new page goes in at index 5.
     */
    @Synchronized
    fun createPageAfterCurrentGroup(insertedItem: FeedItem) {
        var index = currentPage
        while (++index < groups.size) {
            if (groups[index].pageType == Group.LoadState.AD) {
                continue
            }
            val firstItem = groups[index].items.firstOrNull()
            if (firstItem?.flintAd == null) {
                break
            }
        }
        val group = Group(section, SectionPageFactory.getDefaultTemplate(), insertedItem, Group.LoadState.REGULAR)
        val list = groups.toMutableList()
        list.add(index, group)
        groups = list
    }

    /**
     * Appends the loading page unless it is already present, and returns whether it was added.
     */
    @Synchronized
    fun showLoadingGroup(): Boolean {
        return if (!groups.contains(loadingGroup)) {
            groups = groups + loadingGroup
            true
        } else {
            false
        }
    }

    /**
     * Reacts to each load state as it passes through. fetchStartedSeen belongs to this one stream,
     * so ItemAdded items are taken only after a LoadStarted on the same stream.
     */
    private fun pb.l_2<Section.SectionLoadState>.handleEvents(): pb.l_2<Section.SectionLoadState> {
        var fetchStartedSeen = false
        return E { event ->
            val log = paginatorLog
            if (log.isEnabled) {
                Log.d(
                    if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                    "Got event of type ${event.javaClass.simpleName} for ${section.title}"
                )
            }
            when (event) {
                is Section.SectionLoadState.Loading -> {
                    showLoadingGroup()
                }
                is Section.SectionLoadState.LoadStarted -> {
                    fetchStartedSeen = true
                    // A fresh load (not a load-more) resets paging. The end page is removed, and
                    // if pages already exist, groupingPending makes the next grouping pass replace
                    // them instead of appending to them.
                    if (!event.isLoadMore()) {
                        synchronized(this@SectionPaginator) {
                            groups = groups - endGroup
                            groupingPending = hasGroupPages || hasHomeCarouselCover()
                            refresher.reset()
                            ungroupedItems = emptyList()
                            showLoadingGroup()
                            adsNeedInit = true
                        }
                    } else {
                        showLoadingGroup()
                    }
                }
                is Section.SectionLoadState.Refreshing, is Section.SectionLoadState.Error, Section.SectionLoadState.Finished,
                Section.SectionLoadState.SectionChanged, Section.SectionLoadState.Unchanged -> {
                }
                is Section.SectionLoadState.ItemAdded -> {
                    // Items with the same source URL as an item already on a page are skipped,
                    // unless a regrouping is pending.
                    val alreadySeen = !groupingPending && seenItems.any { it.hasSameSourceUrl(event.getItem()) }
                    if (fetchStartedSeen) {
                        if (!section.isItemMuted(event.getItem()) && !alreadySeen) {
                            insertGroupAfterCurrent(event.getItem())
                        }
                    }
                }
                is Section.SectionLoadState.LoadFailed, is Section.SectionLoadState.LoadError -> {
                    // A failed load clears the regrouping flag, so later grouping appends to the
                    // current pages again.
                    groupingPending = false
                }
                is Section.SectionLoadState.LoadFinished -> {
                    // If LoadStarted was missed, every section item is grouped at once. For a
                    // fresh load, the pages are first reset to the loading page alone.
                    if (!fetchStartedSeen) {
                        if (!event.isLoadMore()) {
                            groups = listOf(loadingGroup)
                            adsNeedInit = true
                        }
                        ungroupedItems = section.items
                        val fetchLog = paginatorLog
                        if (fetchLog.isEnabled) {
                            Log.d(
                                if (fetchLog == Logger.main) Logger.tag else Logger.tag + ": " + fetchLog.name,
                                "Paginating at the end, because we missed the fetch_started"
                            )
                        }
                        groupUngroupedItems()
                    }
                    // In the home carousel the first page is replaced by a cover. The cover is
                    // forced, even with too few candidates, whenever ungrouped items remain.
                    if (inHomeCarousel && !hasHomeCarouselCover() && !groupingPending) {
                        updateCoverPage(ungroupedItems.isNotEmpty())
                    }
                    // Unpaginated sections are grouped with a minimum of one item and lose the
                    // loading page. Paginated sections may fetch more instead.
                    if (section.isNotPaginated) {
                        groupUngroupedItems(1)
                        if (groups.contains(loadingGroup)) {
                            groups = groups - loadingGroup
                        }
                    } else {
                        fetchMoreIfNeeded(currentPage)
                    }
                    PageTracker.onPagesUpdated(currentPage, groups)
                    val item = section.items.firstOrNull()
                    val validItem = item?.toValidItem()
                    // When the first section item is marked preselected and is valid, it is opened
                    // once on the main thread with no transition. If the section is unpaginated
                    // and holds only that item, this activity is finished.
                    if (item != null && validItem != null && item.preselected && !preselected) {
                        val sectionToOpen = section
                        preselected = true
                        FlipboardManager.instance.postOnMainThread {
                            SectionItemOpener.openItem(
                                validItem,
                                sectionToOpen,
                                activity = activity,
                                wasPreselected = true,
                                viewToAnimateFrom = null,
                                navFrom = originalNavFrom,
                                openSocialCard = openSocialCard
                            )
                            activity.overridePendingTransition(0, 0)
                            if (sectionToOpen.items.size == 1 && sectionToOpen.isNotPaginated) {
                                activity.finish()
                            }
                        }
                    }
                }
                is Section.SectionLoadState.OpenLink -> {
                    // Links are opened on the main thread through SectionLinkHandler.
                    FlipboardManager.instance.postOnMainThread {
                        SectionLinkHandler.open(activity, section.remoteId, section.sectionId, event.target, inHomeCarousel)
                    }
                }
            }
        }
    }

    /**
     * Lays pending items out into pages and assigns the result to groups. The default minimum is 5
     * items on tablets and 3 otherwise, and it only matters for looping sections.
     */
    @Synchronized
    private fun groupUngroupedItems(minimumItemsForGrouping: Int = if (FlipboardManager.instance.isTablet) 5 else 3) {
        // Numbered, paginated sections wait until there are enough items to fill a numbered page.
        if (!section.isNotPaginated && section.meta.numbered && ungroupedItems.size < SectionPageFactory.getNumberedTemplate().numberOfItems) {
            return
        }
        // During a regrouping the pass starts from an empty list and replaces the pages. Otherwise
        // it appends to the current pages.
        var newGroups: List<Group> = if (groupingPending) emptyList() else groups

        // Grouping stops when nothing is pending. A looping section that already has pages also
        // stops when fewer items than the minimum remain, when it has not been entered, or when
        // more than maxPagesAhead pages lie past currentPage. Example: with maxPagesAhead at its
        // floor of 3, currentPage 2 and 6 pages, 4 pages lie ahead, so grouping stops.
        fun isDone(): Boolean {
            val maxPagesAhead = loadingGroupTotal.coerceAtLeast(3)
            return pendingItems.isEmpty() ||
                section.isLooping && hasGroupPages && (ungroupedItems.size < minimumItemsForGrouping || !entered) ||
                section.isLooping && newGroups.size - currentPage > maxPagesAhead
        }

        // A home carousel list must start with a cover page, so this pass only adds the cover and
        // groups nothing else.
        if (inHomeCarousel && !newGroups.hasHomeCarouselCoverPage()) {
            if (viewWidth > 0 && viewHeight > 0) {
                val coverGroup = createCoverGroup(false)
                if (coverGroup != null) {
                    val list = newGroups.toMutableList()
                    list.add(0, coverGroup)
                    newGroups = list
                }
            }
        } else {
            // Each turn shrinks ungroupedItems, which pendingItems is read from. The loop also
            // stops while the view has no size.
            while (!isDone() && viewWidth > 0 && viewHeight > 0) {
                val item = pendingItems.first()
                val flintAd = item.flintAd
                var companionGroup: Group? = null
                if (flintAd != null) {
                    val companionAds = flintAd.companion_ads?.firstOrNull()
                    // A companion ad shown outside the carousel gets its own ad page. With index
                    // -2 that page goes in before the item's pages; otherwise it goes right after
                    // them.
                    if (companionAds?.companion_ad != null && companionAds.isOutsideCarousel()) {
                        val group = SectionPageFactory.createAdGroup(
                            section,
                            AdMetricsReporter.AdSlotHolder(companionAds.companion_ad, flintAd.getBestAssetToDisplay(viewWidth, viewHeight, false))
                        )
                        if (companionAds.index == -2) {
                            newGroups = newGroups + group
                        } else {
                            companionGroup = group
                        }
                    }
                }
                // A DFP companion replaces any companion page already held for this item.
                val dfpCompanionAd = flintAd?.dfp_companion_ad?.ad?.item
                if (dfpCompanionAd != null) {
                    companionGroup = SectionPageFactory.createSingleItemGroup(section, dfpCompanionAd)
                }
                // Plain franchises are laid out against the regular pages made so far.
                // Storyboards, disco modules and special group types take a single page. Each of
                // these assignments removes the loading page.
                if (item.isGroup) {
                    newGroups = if (!item.isStoryBoard() && !item.isDiscoMod() && !SpecialGroupType.isSpecial(item.groupType)) {
                        val regularGroups = newGroups.filter { it.pageType == Group.LoadState.REGULAR }
                        (newGroups + SectionPageFactory.layoutFranchise(section, item, regularGroups, viewWidth, viewHeight)) - loadingGroup
                    } else {
                        val itemGroup = Group(section, SectionPageFactory.getDefaultTemplate(), item, Group.LoadState.REGULAR)
                        (newGroups + itemGroup) - loadingGroup
                    }
                    ungroupedItems = ungroupedItems.drop(1)
                } else {
                    // The first content page of a profile or topic gets less height, leaving room
                    // for the estimated header.
                    val hasNoContentGroups = newGroups.filter { it != loadingGroup && it != endGroup }.isEmpty()
                    val showProfileHeader = section.isProfile() && hasNoContentGroups
                    val showTopicHeader = section.isTopic && hasNoContentGroups
                    val availableHeight = if (showProfileHeader) {
                        viewHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.profile_header_estimated_height)
                    } else if (!showTopicHeader) {
                        viewHeight
                    } else {
                        viewHeight - FlipboardManager.instance.resources.getDimensionPixelSize(R.dimen.topic_header_estimated_height)
                    }
                    val (group, remainingItems) = SectionPageFactory.layoutPage(
                        section,
                        pendingItems,
                        newGroups.filter { it.pageType == Group.LoadState.REGULAR },
                        ArrayList(),
                        viewWidth,
                        availableHeight,
                        false
                    )
                    if (group != null) {
                        newGroups = (newGroups + group) - loadingGroup
                    }
                    ungroupedItems = ungroupedItems - remainingItems
                }
                if (companionGroup != null) {
                    newGroups = newGroups + companionGroup
                }
            }
        }
        // Pages grouped after the feed's end was reached (the items came before the view had a
        // size) go before the end page: the end page stays last.
        if (newGroups.contains(endGroup) && newGroups.last() != endGroup) {
            newGroups = (newGroups - endGroup) + endGroup
        }
        // An unpaginated section that has reached the end of its feed, or that has only cover
        // items, ends with the end page. The exception is when a cover item exists outside the
        // carousel and no regular page has been made yet.
        if (section.isNotPaginated && (section.isEndOfFeed() || section.items.filter { !it.isSectionCover }.isEmpty())) {
            if (newGroups.lastOrNull() != endGroup) {
                val hasCoverItem = !inHomeCarousel && section.items.any { it.isSectionCover }
                val hasRegularGroup = hasCoverItem && newGroups.any { it.pageType == Group.LoadState.REGULAR }
                if (!hasCoverItem || hasRegularGroup) {
                    newGroups = (newGroups - endGroup) + endGroup
                }
            }
        }
        // A regrouping that produced nothing keeps the old pages and stays pending. The identity
        // check skips the assignment, and its notification, when this pass changed nothing.
        if (groupingPending) {
            if (newGroups.isNotEmpty()) {
                groups = newGroups
                groupingPending = false
            }
        } else if (groups !== newGroups) {
            groups = newGroups
        }
    }

    /**
     * Inserts the ad's page at ad.page. sendViewedAd checks that this index is at most groups.size
     * before its direct call.
     */
    @Synchronized
    private fun insertFullPageAd(nextAd: AdMetricsReporter.AdSlotHolder) {
        val log = paginatorLog
        if (log.isEnabled) {
            Log.d(
                if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                "Adding the group on ${nextAd.ad.page}, current page is $currentPage"
            )
        }
        val group = SectionPageFactory.createAdGroup(section, nextAd)
        val list = groups.toMutableList()
        list.add(nextAd.ad.page, group)
        groups = list
    }

    /**
     * Reports a placed ad. Full page ads use their own page as the index, and native ads use the
     * landed position. Drift is how many content pages beyond min_items_before_shown have passed
     * since the last ad. Example: index 10, lastAdIndex 3 and a minimum of 5 give 6 content pages
     * and a drift of 1.
     */
    private fun onAdShown(position: Int, ad: Ad) {
        usageTracker.onAdPlaced(ad)
        val index = if (!ad.isNative) ad.page else position
        val contentPagesSinceLastAd = index - adController.lastAdIndex - 1
        val drift = contentPagesSinceLastAd - ad.min_items_before_shown
        UsageEvents.submitAdPlacement(section, index, ad.position - 1, drift, ad)
        ad.placementIndex = index
        ad.adDrift = drift
        ad.sectionId = section.sectionId
        val adLog = AdMetricsReporter.log
        if (adLog.isEnabled) {
            Log.d(
                if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                "Ad placement usage event: Ad ${ad.position - 1} (${ad.ad_type} - ${ad.item?.type}) at index $index, contentPagesSinceLastAd: $contentPagesSinceLastAd,  minPagesBeforeShown: ${ad.min_items_before_shown}, drift: $drift"
            )
        }
    }

    fun onPageLanded(position: Int) {
        val log = paginatorLog
        if (log.isEnabled) {
            Log.d(
                if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                "Landed on page $position"
            )
        }
        val group = groups.getOrNull(position)
        if (group != null) {
            // The page's ad comes from its ad holder, otherwise from its first item with a
            // flintAd, otherwise from its franchise item's flintAd.
            val ad = group.ad?.ad
                ?: group.items.firstOrNull { it.flintAd != null }?.flintAd
                ?: group.franchiseMeta?.item?.flintAd
            if (log.isEnabled) {
                Log.d(
                    if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                    "Ad here: ${ad?.ad_id}"
                )
            }
            // The controller passes back the ad it counts as shown, and onAdShown reports that ad
            // for this position.
            adController.onPageLanded(position, ad, activity, groups) { placedAd -> onAdShown(position, placedAd!!) }
        }
        // Landing on a page can make room for a full page ad and for more grouping.
        sendViewedAd()
        groupUngroupedItems()
        // end_of_feed is sent at most once per paginator, and only on the last page, when nothing
        // is left to group and the section does not loop.
        if (!endOfFeedSent && position == groups.size - 1 && ungroupedItems.isEmpty() && !section.isLooping) {
            val event = UsageEventFactory.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
            event.set(UsageEvent.CommonEventData.page_num, groups.size)
            if (section.feedType == "board" && section.meta.rootTopic != null) {
                event.set(UsageEvent.CommonEventData.section_id, section.meta.rootTopic)
            }
            event.set(UsageEvent.CommonEventData.method, if (section.isTapToReload) "tap_to_reload" else "never_load_more")
            val sections = FlipboardManager.instance.user.sections
            event.set(UsageEvent.CommonEventData.number_items, sections.count { !it.isPlaceholder })
            event.set(UsageEvent.CommonEventData.tap_count, section.items.size)
            event.submit()
            endOfFeedSent = true
        }
    }

    @Synchronized
    fun start(savedInstance: Bundle?) {
        val restoredGroups = if (savedInstance != null) {
            // Saved pages are used only when the bundle holds them. In that case the section state
            // is also restored, and pages whose item count no longer matches their template are
            // dropped.
            BundleCompat.getParcelableArrayList(savedInstance, "grouped_items", Group::class.java)?.let { restored ->
                section.restoreState()
                restored.filter { it.items.size == it.template.numberOfItems }
            }
        } else {
            null
        }
        if (restoredGroups != null) {
            groups = restoredGroups
            // Ungrouped items are looked up by id in the section, and ids with no match are
            // skipped.
            val ungroupedIds = savedInstance?.getStringArrayList("ungrouped_item_ids")
            if (ungroupedIds != null) {
                val restoredItems = ArrayList<FeedItem>()
                for (id in ungroupedIds) {
                    val item = section.findItemById(id)
                    if (item != null) {
                        restoredItems.add(item)
                    }
                }
                ungroupedItems = restoredItems
            }
        } else {
            groups = listOf(loadingGroup)
        }
        // Setting the flag to true runs updateRefresher, so ad fetching is reconsidered for the
        // first pages.
        adsNeedInit = true
        var events = RxUtils.unwrap(section.stateEvents.toObservable())
        val isFreshStart = savedInstance == null && !section.isRefreshing
        val isOffline = !FlipboardManager.instance.networkService.isConnected()
        val log = paginatorLog
        // Cached items are used on a fresh start while offline, or when the section asks for them.
        // The cached load is also passed through handleEvents.
        if (isFreshStart && isOffline || section.shouldUseCachedItems) {
            if (log.isEnabled) {
                Log.d(
                    if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                    "Trying to use cached items"
                )
            }
            events = events.t(section.loadCachedItems().handleEvents().Y().l())
        } else {
            // A new fetch starts only when nothing was restored, so a restored paginator keeps its
            // saved pages.
            if (savedInstance == null) {
                fetchNew(section, inHomeCarousel, false)
            }
            if (log.isEnabled) {
                Log.d(
                    if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                    "Not using cached items"
                )
            }
        }
        // The handled event stream is bound to the activity's lifecycle through LifecycleBinder.
        fetchSubscription = LifecycleBinder.bind(events.handleEvents(), activity).s0()
        disposables?.add(
            RxUtils.observeOnMain(LifecycleBinder.bind(ConsentManager.getConsentState().observable, activity))
                .E {
                    // Consent arriving while the controller waits re-runs updateRefresher, and
                    // only then clears the wait flag.
                    if (adController.waitingForConsent) {
                        val adLog = AdMetricsReporter.log
                        if (adLog.isEnabled) {
                            Log.d(
                                if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                                "[${section.title}] consent ready is called, fetch an Ad"
                            )
                        }
                        updateRefresher()
                        adController.waitingForConsent = false
                    }
                }
                .C(ErrorLogger)
                .s0()
        )
    }

    fun destroy() {
        val log = paginatorLog
        if (log.isEnabled) {
            Log.d(
                if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                "Destroying paginator $this"
            )
        }
        // The controller and the web-view ads on every page are destroyed before the subscriptions
        // are disposed.
        adController.destroy()
        for (group in groups) {
            group.items.filter { it.isAdWithWebView() }.forEach { item ->
                val adHolder = item.adHolder
                if (adHolder != null) {
                    adHolder.destroyAd()
                }
            }
        }
        fetchSubscription?.dispose()
        fetchSubscription = null
        disposables?.forEach { it.dispose() }
        // Setting this to null makes later null-safe adds do nothing.
        disposables = null
        refreshDisposable?.dispose()
        refreshDisposable = null
    }

    /**
     * Strips web-view ads from a page the user has flipped past. Only pages before currentPage
     * qualify, and never the controller's last ad page.
     */
    @Synchronized
    fun removeAdsFromFlippedGroup(group: Group) {
        val index = groups.indexOf(group)
        if (index >= 0 && index <= currentPage - 1 && index != adController.lastAdIndex) {
            if (group.items.any { it.isAdWithWebView() }) {
                ItemListUtils.leaveBreadcrumb("Removing ad after flipping away. Group has ${group.items.size} items")
                // A mixed page is rebuilt with the template whose item count matches the items
                // that remain. If no template matches, or the ad was the page's only item, the
                // page is removed.
                if (group.items.size != 1) {
                    val remainingItems = group.items.filter { !it.isAdWithWebView() }
                    val template = FlipboardManager.instance.sectionPageTemplates.firstOrNull { it.numberOfItems == remainingItems.size }
                    if (template == null) {
                        CrashReporter.logNonFatal(
                            IllegalStateException("Couldn't find template for group with ${remainingItems.size} items")
                        )
                        groups = groups - group
                    } else {
                        groups = groups.map {
                            if (it === group) {
                                Group(section, template, remainingItems, group.pagebox, true, viewWidth, viewHeight, false)
                            } else {
                                it
                            }
                        }
                    }
                } else {
                    groups = groups - group
                }
                // The removed ads are destroyed after the page list no longer holds them.
                group.items.filter { it.isAdWithWebView() }.forEach { item ->
                    val adHolder = item.adHolder
                    if (adHolder != null) {
                        adHolder.destroyAd()
                    }
                }
            }
        }
    }

    /**
     * Removes every page built from the franchise with this id, regroups, and shows the
     * hidden-item toast from the activity's lifecycle scope.
     */
    @Synchronized
    fun removeRegularFranchisePages(id: String) {
        groups = groups.filter { id != it.franchiseMeta?.item?.id }
        groupUngroupedItems()
        activity.lifecycleScope.launch {
            ViewUtils.showToast(activity, R.string.hidden_item_text_hidden)
        }
    }

    /**
     * Persists the section through scheduleOnIo. Only regular and cover pages are saved, plus the
     * ids of ungrouped items; loading, end and ad pages are not saved.
     */
    fun saveState(): Bundle {
        FlipboardManager.instance.scheduleOnIo {
            section.persist()
        }
        val bundle = Bundle()
        val savedGroups = groups.filter {
            it.pageType == Group.LoadState.REGULAR || it.pageType == Group.LoadState.FAVORITE_COVER
        }
        bundle.putParcelableArrayList("grouped_items", ArrayList(savedGroups))
        bundle.putStringArrayList("ungrouped_item_ids", ArrayList(ungroupedItems.map { it.id }))
        return bundle
    }

    fun onPageSelected(position: Int) {
        // Not synchronized. The current page changes first, then more items may be fetched, a
        // waiting native ad may be placed, and pending items may be grouped.
        currentPage = position
        fetchMoreIfNeeded(position)
        placePendingAd()
        // On any page but the first, a rate-me item is put at the front of the queue, and the
        // launch count and time are stored in prefs.
        if (position > 0 && RateMeHelper.shouldShow()) {
            val rateMeItem = FeedItem()
            rateMeItem.type = "synthetic-rate-me"
            rateMeItem.id = "synthethic-rate-me-" + System.currentTimeMillis()
            synchronized(this) {
                ungroupedItems = listOf(rateMeItem) + ungroupedItems
            }
            FlipboardManager.instance.getPrefs().edit()
                .putInt("rate_launch", FlipboardManager.instance.launchCount)
                .putLong("rate_time", System.currentTimeMillis())
                .apply()
        }
        // Groups more when two or fewer pages lie past the current one. Example: with 10 pages and
        // currentPage 8, 2 pages lie ahead, so grouping runs.
        if (groups.size - currentPage <= 2) {
            groupUngroupedItems()
        }
    }

    /**
     * Only a real size change triggers grouping, which is scheduled through
     * RxUtils.subscribeOnComputation. Sections that group eagerly accept a single item as enough.
     */
    fun setViewSize(width: Int, height: Int) {
        if (viewWidth != width || viewHeight != height) {
            viewWidth = width
            viewHeight = height
            RxUtils.subscribeOnComputation(pb.l_2.I<Any>()).A {
                if (section.shouldGroupEagerly) {
                    groupUngroupedItems(1)
                } else {
                    groupUngroupedItems()
                }
            }.s0()
        }
    }

    /**
     * Replaces the first page with a fresh cover, so a first page must already exist.
     */
    @Synchronized
    private fun updateCoverPage(forceToCreate: Boolean) {
        val coverGroup = createCoverGroup(forceToCreate)
        if (coverGroup != null) {
            val list = groups.toMutableList()
            list[0] = coverGroup
            groups = list
        }
    }

    @Synchronized
    private fun fetchMoreIfNeeded(position: Int) {
        // At least five pages of look-ahead are wanted. Example: a range of 2 and a lookahead of 1
        // give 4, which is raised to 5.
        val maxPagesAhead = loadingGroupTotal.coerceAtLeast(5)
        // At the end of the feed, the loading page is swapped for the end page.
        if (section.isEndOfFeed()) {
            if (groups.contains(loadingGroup)) {
                groups = groups - loadingGroup
            }
            if (!groups.contains(endGroup)) {
                groups = groups + endGroup
            }
        } else if (ungroupedItems.size < 10 && groups.size - position < maxPagesAhead && section.canFetchMore && !section.isNotPaginated) {
            val log = paginatorLog
            if (log.isEnabled) {
                Log.d(
                    if (log == Logger.main) Logger.tag else Logger.tag + ": " + log.name,
                    "Fetching more"
                )
            }
            // More is fetched only when fewer than 10 items wait, fewer than maxPagesAhead pages
            // lie past position, more can be fetched and the section is paginated. Example: 12
            // pages at position 8 leave 4 ahead, and 4 < 5, so it fetches.
            fetchMore(section, false)
            // The loading page is shown while the section reports that it is refreshing.
            if (section.isRefreshing) {
                showLoadingGroup()
            }
        }
    }

    /**
     * Builds the cover page from ungrouped items and removes the chosen items from the queue. It
     * returns null when there are too few candidates and forceToCreate is false.
     */
    @Synchronized
    private fun createCoverGroup(forceToCreate: Boolean): Group? {
        val franchisesToCleanUp = ArrayList<FeedItem>()
        // Plain franchises are opened up into their children, which get parentGroup set. Only
        // items that canBeOnCover accepts become candidates.
        val candidates = ungroupedItems.asSequence()
            .flatMap { item ->
                if (item.isGroup && !item.isStoryBoard() && !item.isDiscoMod()) {
                    franchisesToCleanUp.add(item)
                    item.items?.forEach { it.parentGroup = item }
                    item.items?.asSequence() ?: emptySequence()
                } else {
                    sequenceOf(item)
                }
            }
            .filter { canBeOnCover(section, it) }
            .toList()
        // A disco module among the first three candidates, paired with the first regular
        // candidate, makes a two-item disco cover. Otherwise the first three candidates are used,
        // or only the first one when fewer than three exist.
        val discoMod = candidates.take(3).firstOrNull { it.isDiscoMod() }
        val firstRegular = candidates.firstOrNull { !it.isDiscoMod() }
        val (coverItems, hasDiscoMod) = if (discoMod != null && firstRegular != null) {
            Pair(listOf(firstRegular, discoMod), true)
        } else {
            val firstThree = candidates.take(3)
            Pair(if (firstThree.size < 3) firstThree.take(1) else firstThree, false)
        }
        // Without a disco module, only a three-item cover is made unless the cover is forced.
        if (coverItems.size < 3 && !hasDiscoMod && !forceToCreate) {
            return null
        }
        // A forced cover with no candidates shows the section title as a single post item.
        return if (coverItems.isEmpty() && !hasDiscoMod) {
            val titleItem = FeedItem("post")
            titleItem.title = section.title
            Group(section, CoverTemplates.singleItem, mutableListOf(titleItem), Group.LoadState.FAVORITE_COVER)
        } else {
            // Each opened franchise in the queue is replaced by a value parsed back from its JSON,
            // whose children exclude the cover items. This keeps those items from being grouped a
            // second time.
            for (franchise in franchisesToCleanUp) {
                val copy = JsonParser.fromJson(JsonParser.toJson(franchise), FeedItem::class.java)
                if (copy != null) {
                    copy.items = copy.items?.filter { !coverItems.contains(it) }
                    val list = ungroupedItems.toMutableList()
                    list[list.indexOf(franchise)] = copy
                    ungroupedItems = list
                }
            }
            ungroupedItems = ungroupedItems - coverItems
            val template = if (hasDiscoMod) {
                CoverTemplates.discoMod()
            } else if (coverItems.size == 3) {
                CoverTemplates.threeItems
            } else {
                CoverTemplates.singleItem
            }
            Group(section, template, coverItems.toMutableList(), Group.LoadState.FAVORITE_COVER)
        }
    }

    /**
     * Boolean delegate that calls updateRefresher whenever it is set to true. Setting it to false
     * only stores the value, so clearing adsNeedInit inside updateRefresher does not call
     * updateRefresher again.
     */
    inner class ObservableFlag(private var value: Boolean) {
        operator fun getValue(thisRef: Any, property: KProperty<*>): Boolean {
            return value
        }

        operator fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            this.value = value
            if (value) {
                updateRefresher()
            }
        }
    }

    companion object {
        /**
         * Posts, videos, storyboard sections and disco modules qualify if they are valid and not
         * muted in this section.
         */
        fun canBeOnCover(section: Section, item: FeedItem): Boolean {
            return (item.isPost || item.isVideo || item.isStoryboardSection || item.isDiscoMod()) && isValidItem(
                item
            ) && !section.isItemMuted(item)
        }
    }

    private fun updateRefresher() {
        // Ads are considered only once the section is entered, while adsNeedInit is set and
        // regular pages exist, and not when brand safety is on with no ungrouped items left.
        val isNotRateLimited = AdConfig.isBrandSafetyEnabled() && ungroupedItems.isEmpty()
        if (entered && adsNeedInit && hasGroupPages && !isNotRateLimited) {
            if (ConsentManager.isConsentStatusRetrieved()) {
                val adLog = AdMetricsReporter.log
                if (adLog.isEnabled) {
                    Log.d(
                        if (adLog == Logger.main) Logger.tag else Logger.tag + ": " + adLog.name,
                        "[${section.title}] Waiting for consent status to fetch ads"
                    )
                }
                adController.waitingForConsent = true
            } else {
                // After a fetch, pendingAd is cleared and adsNeedInit is set to false, so ads are
                // fetched again only after something sets adsNeedInit back to true.
                adController.fetchAds(groups)
                pendingAd = null
                adsNeedInit = false
            }
        }
    }

    /**
     * True when at least one regular content page exists.
     */
    val hasGroupPages: Boolean
        get() = groups.any { it.pageType == Group.LoadState.REGULAR }

    fun hasHomeCarouselCover(): Boolean {
        return groups.hasHomeCarouselCoverPage()
    }

    /**
     * A cover page counts only when it is in first position.
     */
    private fun List<Group>.hasHomeCarouselCoverPage(): Boolean {
        val firstPage = firstOrNull()
        return firstPage?.pageType == Group.LoadState.FAVORITE_COVER
    }

    /**
     * Ungrouped items minus those already on a page, computed afresh on every read.
     */
    private val pendingItems: List<FeedItem>
        get() {
            return ungroupedItems.asSequence().excludingItemsIn(groups).toList()
        }
}
