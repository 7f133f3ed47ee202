/*
 * Builds and maintains the flat list of rows a RecyclerView shows for one section feed, and places
 * ads into it. Feed items enter through addItemFromFeed, which may hold back a cover item or the
 * first few home-carousel items. They then pass to addItem and addFeedItem, which add header,
 * cover, group and content rows through appendItem; finishAddingItems flushes whatever is still
 * held and adds the closing actions row. Ad placement, brand-safety targeting and source-URL
 * collection all start from findAdInsertIndex, which scans forward from the last placed ad. Each
 * change to the shared items list is followed by a matching notify call, and DividerDecoration
 * reads the same list to size and paint dividers.
 */
package feed.packages

import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.CoverAuthor
import com.flipboard.data.models.CoverItem
import com.flipboard.data.models.FeedElementResponse
import com.flipboard.data.models.ItemWrapper
import com.flipboard.data.models.TopicItem
import ui.ViewUtils
import ads.SectionActionHandler
import util.addIfNotNull
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FloaterController
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.gui.section.item.StatusComposeViewHolder
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.ItemFromServer
import flipboard.model.NglFeedConfig
import flipboard.model.toValidImage
import flipboard.model.toValidItem
import flipboard.service.AdMetricsReporter as AdManager
import flipboard.service.AdMetricsReporter.AdSlotHolder
import flipboard.service.Section
import flipboard.space.TopicSpaceController
import flipboard.util.Logger
import ads.reporting.AdTrackingHelper
import ads.reporting.BrandSafetyTargetingKeys
import ads.reporting.destroyAd
import ads.reporting.is300x250Mraid
import ads.reporting.is300x600Mraid
import ads.reporting.is360x470Mraid
import ads.reporting.shouldUseBrandSafety
import java.util.LinkedHashSet

/**
 * Adapter for post items in section pages using PackageItem entities.
 */
class SectionFeedAdapter(
        private val context: Context,
        private val layoutManager: LinearLayoutManager,
        private val adManager: AdManager,
        private val section: Section,
        private val parentSection: Section?,
        private val subsections: List<ValidSectionLink>?,
        private val subsectionsBarState: TopicSpaceController.ParcelableHolder?,
        private val actionHandler: SectionActionHandler,
        private val adEventHandler: SectionPageView.AdEventListener,
        private val nglFeedConfig: NglFeedConfig?,
        private val isInHomeCarousel: Boolean,
        private val recyclerViewWidth: Int,
        private val recyclerViewHeight: Int,
        private val sectionViewUsageTracker: SectionViewUsageTracker,

        ) : RecyclerView.Adapter<PackageItemViewHolder>() {

    companion object {
        /**
         * Returns true here, if the viewtype represents actual content
         */
        fun isContentViewType(viewType: Int) : Boolean {
            // The when is exhaustive over ViewType, so adding an enum entry forces a choice here.
            // Indexing entries directly throws for an int outside the enum, unlike isSwipeable,
            // which uses getOrNull.
            return when (ViewType.entries[viewType]) {
                // These four kinds are structural rows (separators, group titles, empty ad slots
                // and the footer link), not content.
                ViewType.DIVIDER, ViewType.GROUP_HEADER, ViewType.AD_NO_AD, ViewType.SEE_MORE -> false
                ViewType.FEED_HEADER_MAGAZINE, ViewType.FEED_HEADER_PACKAGE, ViewType.FEED_HEADER_PACKAGE_CONDENSED,
                ViewType.FEED_HEADER_PROFILE, ViewType.FEED_HEADER_TOPIC, ViewType.FEED_HEADER_COMMUNITY,
                ViewType.FEED_HEADER_TODAY, ViewType.FEED_ACTIONS, ViewType.FRANCHISE_CAROUSEL, ViewType.FRANCHISE_SINGLE,
                ViewType.ITEM_HOME_CAROUSEL_COVER, ViewType.ITEM_INTRO, ViewType.ITEM_SECTION, ViewType.ITEM_SECTION_STORYBOARD,
                ViewType.ITEM_POST_SMALL, ViewType.ITEM_POST_MEDIUM,
                ViewType.ITEM_POST_LARGE, ViewType.ITEM_POST_FULL_PAGE,
                ViewType.ITEM_STATUS_SMALL, ViewType.ITEM_STATUS_MEDIUM, ViewType.ITEM_STATUS_SECTION, ViewType.ITEM_STATUS_COMPOSE,
                ViewType.ITEM_VIDEO_SMALL, ViewType.ITEM_VIDEO_MEDIUM,
                ViewType.ITEM_IMAGE, ViewType.ITEM_IMAGE_FULL_PAGE,
                ViewType.AD_MRAID, ViewType.AD_VAST, ViewType.AD_CONSTRUCTED_NATIVE, ViewType.AD_CONSTRUCTED_NATIVE_DFP,
                ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD, ViewType.AD_SHADOW, ViewType.AD_MRAID_FULL_PAGE,
                ViewType.SPONSOR_HEADER, ViewType.HIDDEN_ITEM, ViewType.RECOMMENDED_TOPICS_CARD,
                ViewType.RECOMMENDED_MAGAZINES_CARD -> true
            }
        }

        /**
         * The reader may swipe a row of [viewType] away: a row of one feed item (an article, a
         * video, an image or a status), not headers, groups or ads.
         */
        fun isSwipeable(viewType: Int): Boolean = when (ViewType.entries.getOrNull(viewType)) {
            // An int outside the enum gives null and falls to else. Full-page posts and images,
            // status section and compose rows, and every ad kind are excluded.
            ViewType.ITEM_POST_SMALL, ViewType.ITEM_POST_MEDIUM, ViewType.ITEM_POST_LARGE,
            ViewType.ITEM_STATUS_SMALL, ViewType.ITEM_STATUS_MEDIUM,
            ViewType.ITEM_VIDEO_SMALL, ViewType.ITEM_VIDEO_MEDIUM, ViewType.ITEM_IMAGE -> true
            else -> false
        }

        /**
         * Every log call below first checks logger.isEnabled. It tags the line with Logger.tag
         * alone when this logger is Logger.main, and with "tag: name" otherwise.
         */
        private val logger = Logger.create("curated package")
    }

    /**
     * The user flipped [item] into the section [sectionId]: when that is this feed's section, the
     * item shows first among its items.
     */
    fun addFlippedItem(sectionId: String, item: FeedItem) {
        // Flips into any other section are ignored.
        if (!Section.remoteIdsMatch(sectionId, section.remoteId)) return
        // A FeedItem that cannot be converted to a ValidItem is dropped without a change.
        val validItem = item.toValidItem() ?: return
        // The first row backed by feed content marks where items start after the header rows. For
        // example, with [SponsorHeader, SectionHeader, Gateway, ...] the item goes in at index 2.
        // With no content rows yet, it is appended at the end.
        val firstItemIndex = items.indexOfFirst { it is GatewayItem<*> || it is ItemListProvider }
        // insertItem sends its own notify call. It adds no full-page dividers and no header rows.
        insertItem(validItem, if (firstItemIndex >= 0) firstItemIndex else items.size)
    }

    /** The section [sectionId] is gone (e.g. a deleted magazine): the rows that lead to it leave the feed. */
    fun removeSectionItems(sectionId: String) {
        // Only gateway rows whose item is a TopicItem with a section link to sectionId are
        // collected. Grouped and ad rows are never matched.
        val indices = items.indices.filter { index ->
            val row = items[index]
            row is GatewayItem<*> && (row.item as? TopicItem<*>)?.sectionLink?.remoteId?.let { Section.remoteIdsMatch(it, sectionId) } == true
        }.toSet()
        // removeIndices also takes away dividers left orphaned around each removed row and sends
        // every notify call.
        if (indices.isNotEmpty()) removeIndices(indices)
    }

    /** The rows that show content ([isContentViewType]), in order. */
    fun getContentItems(): List<PackageItem> = items.filter { isContentViewType(it.viewType.ordinal) }

    /** The height of the section header row with the subsections bar, while it is laid out at the top; else 0. */
    fun getSubsectionBarHeight(): Int =
        if (items.firstOrNull() is SectionHeaderItem) layoutManager.findViewByPosition(0)?.height ?: 0 else 0

    /**
     * The single backing list for the adapter. Every position passed to notify calls, read by
     * onBind/onCreate and looked up by DividerDecoration is an index into it.
     */
    private val items: MutableList<PackageItem> = mutableListOf()

    /**
     * Home-carousel buffer that holds at most three of the first feed items until they can become
     * one carousel cover row.
     */
    private val pendingItems = mutableListOf<ValidItem<FeedItem>>()
    /**
     * A cover item held back until the next feed item arrives, so that mainItemMatched can be
     * worked out before the cover row is built.
     */
    private var pendingHeaderItem: CoverItem<FeedItem>? = null

    /**
     * True until the home-carousel buffer has either produced a carousel cover or been flushed as
     * ordinary rows; reset sets it back.
     */
    private var awaitingFirstBatch = true
    /**
     * Passed to PackageItemFactory for every row created after the held cover was flushed. It is
     * only reassigned when a held cover is flushed or on reset.
     */
    private var mainItemMatched: Boolean = false

    /**
     * Position in items of the first standalone, non-cover row, or -1 before one exists.
     * numberFirst10Items numbers rows relative to it.
     */
    private var firstFeedItemIndex = -1

    private val dividerDecoration = DividerDecoration()
    /**
     * Thick divider height, used for dividers after a row and for dividers above non-expandable
     * rows.
     */
    private val thickDividerHeight = context.resources.getDimensionPixelSize(R.dimen.package_divider_height_thick)

    fun getThickDividerHeight() = thickDividerHeight

    fun getDividerDecoration(): DividerDecoration = dividerDecoration

    /**
     * A snapshot: later changes to the adapter do not show up in the returned list.
     */
    val itemsCopy: List<PackageItem> get() = items.toList()

    override fun getItemCount() = items.size

    /**
     * The enum ordinal is the view type, and onCreateViewHolder maps it back through
     * ViewType.entries, so the two stay consistent only as long as the enum order is stable.
     */
    override fun getItemViewType(position: Int) = items[position].viewType.ordinal

    /**
     * Appends at most one header row and returns how many rows it added (0 or 1). It sends no
     * notify call; callers fold the count into their own notification. The branches are tried in
     * order, so a private profile wins over the other kinds.
     */
    private fun addSectionHeader(section: Section): Int {
        return when {
            section.isPrivateProfileVisible -> {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${section.logId}] + ${items.size} (ProfileFeedHeader)")
                }
                appendItem(FeedHeaderProfileItem())

                1
            }
            // && binds tighter than ||: this reads isFollowingOnly || (isSidebarOnly &&
            // !isEmptyBoard).
            section.isFollowingOnly || section.isSidebarOnly && !section.isEmptyBoard -> {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${section.logId}] + ${items.size} (TopicFeedHeader)")
                }
                appendItem(SectionHeaderItem(parentSection, subsections))

                1
            }
            section.isCommunity -> {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${section.logId}] + ${items.size} (CommunityFeedHeader)")
                }
                appendItem(FeedHeaderCommunityItem())

                1
            }
            else -> 0
        }
    }

    /**
     * Returns 0 and adds nothing when the section has no sponsored author or the author's display
     * name is null or blank. Otherwise it appends one row and returns 1, again without notifying.
     */
    private fun addSponsorHeader(section: Section): Int {
        val author = section.meta.sponsoredAuthor ?: return 0
        val authorDisplayName = author.authorDisplayName
        if (authorDisplayName.isNullOrBlank()) {
            return 0
        }
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                    "[${section.logId}] + ${items.size} (SponsorHeader)")
        }
        appendItem(SponsorHeaderItem(
                name = authorDisplayName,
                icon = author.authorImage?.toValidImage()
        ))
        return 1
    }

    /**
     * Unlike the other header helpers, this one notifies its own insertion at the end of the list.
     */
    private fun addPackageActions() {
        val offset = items.size

        // Personal sections always get the actions row. Other sections get it only when shareable
        // and not shown inside the home carousel.
        if (section.isPersonalSection || (!isInHomeCarousel && section.meta.canShare)) {
            appendItem(ActionsItem(section.isEdition))
            notifyItemInserted(offset)

            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "[${section.logId}] + $offset (PackageActions)")
            }
        }
    }

    /**
     * Turns one top-level feed item into rows at the end of items and notifies them as one
     * inserted range. Header rows (sponsor, cover or section header) are only considered while the
     * list is still empty, that is when offset is 0.
     */
    private fun addItem(item: ValidItem<FeedItem>) {
        val offset = items.size
        var itemCount = 0

        if (offset == 0) {
            // The sponsor header, when present, is always the very first row.
            itemCount += addSponsorHeader(section)
        }

        // Both flags can only be true on the first call, while the list is empty.
        val hasNglHeader = offset == 0 && nglFeedConfig != null
        // A cover is needed when the section defines one but the first item is not itself a cover.
        val needsCover = offset == 0 && section.hasCover() && item !is CoverItem<*>

        // Only top-level sections (no parentSection) get a cover row. A subsection on an empty
        // list takes the section-header path below instead.
        if (parentSection == null && (hasNglHeader || needsCover)) {
            // Each override is null when nglFeedConfig is null or leaves that field unset, so the
            // cover falls back to its own or the section's data.
            val imageURL = nglFeedConfig?.headerImageURL?.let { url ->
                ValidImage.create(largeURL = url)
            }

            // set author link
            val authorLinkURL = nglFeedConfig?.headerAuthorRemoteId?.let { authorSectionId ->
                ValidSectionLink(authorSectionId)
            }

            // Set author avatar image
            val authorAvatarImage = nglFeedConfig?.headerAuthorAvatarURL?.let { avatarURL ->
                ValidImage.create(mediumURL = avatarURL)
            }

            if (item is CoverItem<*>) {
                // A cover item keeps its own data, overridden by the feed config where set
                item as CoverItem<FeedItem>

                // Config values win field by field. For example, a config with only
                // headerDescription set keeps the item's image and replaces just the description.
                val coverImage = imageURL ?: item.image

                val coverDescription = nglFeedConfig?.headerDescription
                        ?: item.description

                val coverContributingAuthor = item.author

                // The author keeps its other fields from the cover's author; only name, link and
                // image can be replaced from the config.
                val contributingAuthor = coverContributingAuthor.copy(
                        name = nglFeedConfig?.headerAuthorName ?: item.authorName,
                        link = authorLinkURL ?: item.link,
                        image = authorAvatarImage ?: item.avatar
                )

                // Copy of the cover item with the overrides applied
                itemCount += addFeedItem(items, item.copy(
                        image = coverImage,
                        description = coverDescription,
                        author = contributingAuthor
                ))
            } else {
                // The first item is not a cover, so a synthetic cover is built from section data,
                // and the item itself follows it as a second row.
                val authorName = nglFeedConfig?.headerAuthorName ?: section.authorName

                // A bare FeedItem typed as ItemFromServer is given the synthetic type and author
                // name, then cast back for the CoverItem.
                val serverCover: ItemFromServer = FeedItem()

                // Synthetic cover item
                serverCover.type = "synthetic-section-cover"

                // Author shown on the synthetic cover
                serverCover.authorDisplayName = authorName

                // The logId falls back to an empty string when the section has none, and the image
                // stays null unless the config supplies a header image URL.
                val cover = CoverItem(
                        serverCover as FeedItem,
                        section.remoteId,
                        section.logId ?: "",
                        imageURL,
                        null,
                        nglFeedConfig?.headerDescription
                                ?: section.sectionInfo.description,
                        CoverAuthor(
                                authorName,
                                authorLinkURL ?: section.sectionUrl?.let {
                                    // Without a configured author id, the author link is built
                                    // from the section URL and service name. It stays null when
                                    // the section has no URL.
                                    ValidSectionLink(Section.buildServiceKey(it, section.serviceName))
                                },
                                authorAvatarImage ?: section.meta.authorImage?.toValidImage(),
                                section.meta.authorUsername
                        )
                )

                // The cover goes in first so that it sits above the item that triggered it.
                itemCount += addFeedItem(items, cover)
                itemCount += addFeedItem(items, item)
            }
        } else {
            // The home carousel never shows a section header. A subsection shows its parent's
            // header.
            if (offset == 0 && !isInHomeCarousel) {
                itemCount += addSectionHeader(parentSection ?: section)
            }
            itemCount += addFeedItem(items, item)
        }

        // No notify call when nothing was added, for example when every grouped item was muted or
        // the factory returned null.
        if (itemCount > 0) {
            notifyItemRangeInserted(offset, itemCount)
        }
    }

    /**
     * Expands one source item into rows and returns how many were added. Callers always pass
     * items, so rows added directly to itemAddedEntities and rows added through appendItem land in
     * the same list. A hidden group skips the group path and is handled below as a single item.
     */
    private fun addFeedItem(itemAddedEntities: MutableList<PackageItem>,
                            sourceItem: ValidItem<FeedItem>): Int {
        var itemCount = 0

        if (sourceItem is FeedElementResponse<*>) {
            sourceItem as FeedElementResponse<FeedItem>

            if (!sourceItem.isHidden) {
                val topicItems = sourceItem.items.filterIsInstance<TopicItem<FeedItem>>()

                // More than one topic in a group laid out as "carousel" collapses into a single
                // franchise carousel row, and its other members are not added.
                if (topicItems.size > 1 && sourceItem.layoutType == "carousel") {
                    itemAddedEntities.add(FranchiseCarouselItem(sourceItem, topicItems))
                    return ++itemCount
                }

                // In a personal section, a group holding exactly one topic becomes a single
                // franchise row.
                if (topicItems.size == 1 && section.isPersonalSection) {
                    val item = topicItems.first()
                    itemAddedEntities.add(FranchiseSingleItem(sourceItem, item))
                    return ++itemCount
                }

                val groupHeader = sourceItem.groupHeader
                // A group title row is only added for a non-blank header.
                if (!groupHeader.isNullOrBlank()) {
                    if (logger.isEnabled) {
                        Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                "[${section.logId}] + ${itemAddedEntities.size} (GroupHeader: ${sourceItem.groupHeader})")
                    }
                    itemAddedEntities.add(GroupHeaderItem(sourceItem))
                    itemCount++
                }

                val isItemNumbered = sourceItem.getIsNumbered()
                // Numbering starts at 1 and advances only when a row is actually added. For
                // example, with three grouped items where the second is muted, the rows get
                // numbers 1 and 2.
                var itemNumber: Int? = if (isItemNumbered) 1 else null
                sourceItem.items.forEachIndexed { index, groupedItem ->
                    groupedItem as ValidItem<FeedItem>
                    if (!section.isMuted(groupedItem.legacyItem)) {
                        // Size is taken from the item, else from the group, else the first index
                        // is Large and the rest Small. The index counts muted items, so if the
                        // first item is muted the next visible one is Small.
                        val itemSize = groupedItem.getSize() ?: sourceItem.getSize() ?: if (index == 0) ValidItem.ItemSize.Large else ValidItem.ItemSize.Small
                        val item = createItem(itemSize, groupedItem, sourceItem, itemNumber)
                        if (item != null) {
                            if (logger.isEnabled) {
                                Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                        "[${section.logId}] + ${itemAddedEntities.size} (${item.javaClass.simpleName}${if (item is GatewayItem<*>) ": ${item.item.debugLabel}" else ""})")
                            }

                            appendItem(item)
                            itemCount++
                            itemNumber?.let {
                                itemNumber = it + 1
                            }
                        }
                    }
                }

                // A group with a footer ends with a "see more" row.
                if (sourceItem.footer != null) {
                    itemAddedEntities.add(SeeMoreItem(sourceItem))
                    itemCount++
                }

                // Groups return here, before firstFeedItemIndex is set, so only standalone rows
                // can start the first-ten numbering.
                return itemCount
            }
        }

        // The row about to be appended will sit at index itemAddedEntities.size, so that is
        // recorded as the first feed row's position. Covers never set it.
        if (firstFeedItemIndex == -1 && sourceItem !is CoverItem<*>) {
            firstFeedItemIndex = itemAddedEntities.size
        }

        val numItemOverride: Int?
        val itemSizeOverride: ValidItem.ItemSize
        if (nglFeedConfig?.numberFirst10Items == true) {
            // Rows whose append position falls within ten positions of firstFeedItemIndex become
            // Large and numbered. For example, with firstFeedItemIndex = 2, positions 2 to 11 get
            // numbers 1 to 10, and position 12 gets Small with no number. Group rows and dividers
            // in between use up positions too, and a cover, with the index still -1, is Small.
            itemSizeOverride = if (firstFeedItemIndex != -1 && itemAddedEntities.size < firstFeedItemIndex + 10) {
                numItemOverride = itemAddedEntities.size + 1 - firstFeedItemIndex
                ValidItem.ItemSize.Large
            } else {
                numItemOverride = null
                ValidItem.ItemSize.Small
            }
        } else {
            numItemOverride = null
            // Without first-ten numbering, the item's own size is used, or Undefined when it has
            // none.
            itemSizeOverride = sourceItem.getSize() ?: ValidItem.ItemSize.Undefined
        }

        val item = createItem(itemSizeOverride, sourceItem, null, numItemOverride)
        if (item != null) {
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "[${section.logId}] + ${itemAddedEntities.size} (${item.javaClass.simpleName}${if (item is GatewayItem<*>) ": ${item.item.debugLabel}" else ""})")
            }

            appendItem(item)
            return ++itemCount
        }

        // The factory produced no row, so nothing is counted.
        return 0
    }

    /**
     * Keeps two full-page rows from touching by putting a divider row between them. The divider is
     * neither notified here nor counted by the callers' totals.
     */
    private fun appendItem(item: PackageItem) {
        if (item.fullPage) {
            items.lastOrNull()?.let {
                if (it.fullPage) {
                    items.add(PackageDividerItem())
                }
            }
        }

        items.add(item)
    }

    /**
     * Generate package item for an ad
     *
     * @param adHolder full ad data to process
     *
     * @return package item for adapter display
     */
    private fun createAdItem(adHolder: AdSlotHolder): AbstractAdItem<AdSlotHolder> {
        val ad = adHolder.ad
        val item = ad.item
        val floaterView = adHolder.floater

        // Branches are tried in order and the first match wins. Invalid ads come first, then
        // floater video shadows, MRAID, DFP native, storyboard, native and VAST. Anything left
        // over is turned into a no-ad row.
        return when {
            // Ad was invalid
            item == null || !ad.isValid || ad.isNoAd -> {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${section.logId}] ad is 'no-ad' or invalid")
                }
                NoAdItem(adHolder)
            }

            (
                    floaterView != null
                            &&
                            (item.isVast
                                    &&
                                    AdManager.isVastEnabled
                                    ||
                                    ad.isDfpVideoAd
                                    &&
                                    AdManager.isDfpVideoEnabled)
                    ) -> AdShadowItem(adHolder)


            // mraid ad
            (
                    (adHolder.ad.is300x250Mraid()
                            || adHolder.ad.is300x600Mraid()
                            || adHolder.ad.is360x470Mraid()
                            || item.isMraidFullBleed
                            ) && adHolder.view != null) -> MraidAdItem(adHolder)

            // A native ad carrying a DFP unified native ad is matched before the storyboard and
            // plain native checks.
            item.isNativeAd && item.dfpUnifiedNativeAd != null -> DfpAdPackageItem(adHolder)
            item.refersTo?.isStoryboardSection == true -> StoryboardAdPackageItem(adHolder)
            // Native ads with sub_type "magazine" skip this branch and, unless VAST, become no-ad
            // rows.
            item.isNativeAd && ad.sub_type != "magazine" -> NativeAdItem(adHolder)
            // A VAST ad reaches here when it has no floater or VAST is disabled.
            item.isVast -> AdItem(adHolder)

            else -> {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${section.logId}] unsupported ad (ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${item.type} | content item type: ${item.refersTo?.type})")
                }
                // The ad's type is overwritten with "no-ad", so the ad object itself reads as
                // no-ad from here on.
                ad.ad_type = "no-ad"
                NoAdItem(adHolder)
            }
        }
    }

    /**
     * Returns null for a cover item in the home carousel of a non-personal section. Otherwise it
     * returns whatever PackageItemFactory builds, which may itself be null.
     */
    private fun createItem(size: ValidItem.ItemSize,
                           sourceItem: ValidItem<FeedItem>,
                           groupTitle: FeedElementResponse<FeedItem>?,
                           numItem: Int?): PackageItem? {

        if (isInHomeCarousel &&
                !section.isPersonalSection &&
                sourceItem is CoverItem<*>) {

            // In the home carousel cover items are only shown for personal sections
            return null
        }

        return PackageItemFactory.create(
                size, sourceItem,
                section, parentSection,
                nglFeedConfig,
                recyclerViewWidth,
                recyclerViewHeight,
                groupTitle, numItem,
                mainItemMatched)
    }

    /**
     * Find candidate for ad insertion position.

     * @return index to insert the ad at, or -1 if there is no suitable position
     */
    private fun findAdInsertIndex(lastShownItemIndex: Int, ad: Ad?): Int {
        // Only used to label log lines. A null ad means the scan is run to request an ad, not to
        // place one.
        val operationName = if (ad != null) "Placing Ad" else "Requesting Ad"
        // How many counted items must pass after the last placed ad before an insertion point is
        // accepted.
        val adInsertionOffset = adManager.adInsertionOffset(section.remoteId)

        // The scan starts at the last placed ad, or at 0 when the index is -1, and count adds up
        // countItems for each row from there. For example, with lastPlacedAdIndex 4, an offset of
        // 3 and rows counting 1 each, count reaches 3 at row 6, so a candidate there yields index
        // 7.
        var insertIndex = adManager.lastPlacedAdIndex().coerceAtLeast(0)
        var count = 0
        while (insertIndex < itemCount) {
            val item = items[insertIndex]
            count += item.countItems()
            // Only brand-safety-aware rows can be anchors. The ad goes right after the anchor, at
            // insertIndex + 1.
            if (item is BrandSafetyAware) {
                if (count < adInsertionOffset) {
                    if (logger.isEnabled) {
                        Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                "[${section.logId}] [$operationName] found ad safe item at $insertIndex, current count: $count")
                    }
                } else {
                    val nextInsertIndex = insertIndex + 1
                    val nextItem = items.getOrNull(nextInsertIndex)
                    // Both rows expandable means the slot lies inside a group, which must not be
                    // split.
                    if (item is ExpandableItem && item.isExpandable &&
                            nextItem is ExpandableItem && nextItem.isExpandable) {
                        if (logger.isEnabled) {
                            Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                    "[${section.logId}] [$operationName] found ad safe item at ${insertIndex}, cannot place ad at ${nextInsertIndex} because it's inside a group")
                        }
                    } else if (nextInsertIndex <= lastShownItemIndex) {
                        if (logger.isEnabled) {
                            Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                    "[${section.logId}] [$operationName] found ad safe item at ${insertIndex}, cannot place ad at ${nextInsertIndex} because user has seen up to $lastShownItemIndex")
                        }
                    } else {
                        // Brand safety only applies when placing a real ad. Then the anchor must
                        // already be flagged by buildBrandSafetyData; requests (ad null) skip the
                        // check.
                        if (AdTrackingHelper.shouldUseBrandSafety() && ad != null && ad.shouldUseBrandSafety()) {
                            if (!item.isBrandSafetyOk) {
                                if (logger.isEnabled) {
                                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                            "[${section.logId}] [$operationName] found ad safe item at ${insertIndex}, cannot place ad at ${nextInsertIndex} because it is outside of ad insertion range")
                                }
                            } else {
                                if (logger.isEnabled) {
                                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                            "[${section.logId}] [$operationName] found ad safe item at ${insertIndex}, current count: $count (now eligible to place ad at ${nextInsertIndex})")
                                }
                                return nextInsertIndex
                            }
                        } else {
                            if (logger.isEnabled) {
                                Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                        "[${section.logId}] [$operationName] found ad safe item at ${insertIndex}, current count: $count (now eligible to place ad at ${nextInsertIndex})")
                            }
                            return nextInsertIndex
                        }
                    }
                }
            }
            ++insertIndex
        }
        // No row from the last ad to the end qualified.
        return -1
    }

    /**
     * Indices are handled from highest to lowest, so the removals never shift an index still
     * waiting to be processed. Indices at or past the current size are skipped.
     */
    fun removeIndices(indices: Set<Int>) {
        for (ii in indices.sortedDescending()) {
            if (ii < itemCount) {
                val prevItem = items.getOrNull(ii - 1)
                val dividerItem = items.getOrNull(ii + 1)
                // A divider after the row is dropped only when the row above is a real row. For
                // example, [Header, B(full), D, C(full)] with B removed gives [Header, C].
                if (prevItem != null && prevItem !is PackageDividerItem && dividerItem is PackageDividerItem) {
                    // This is removed before the row at ii, while ii + 1 still points at the
                    // divider.
                    items.removeAt(ii + 1)
                    if (logger.isEnabled) {
                        Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                "[${section.logId}] - ${ii + 1} (removing DividerItem)")
                    }
                    notifyItemRemoved(ii + 1)
                }
                val removedItem = items.removeAt(ii)
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "[${section.logId}] - $ii (removing ${removedItem.javaClass.simpleName})")
                }
                notifyItemRemoved(ii)
                // A divider above the removed row goes too. For example, [A, D, B, D, C] with B
                // removed gives [A, D, C]: the upper divider is removed and the lower one stays.
                if (prevItem != null && prevItem is PackageDividerItem) {
                    items.removeAt(ii - 1)
                    if (logger.isEnabled) {
                        Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                "[${section.logId}] - ${ii - 1} (removing DividerItem)")
                    }
                    notifyItemRemoved(ii - 1)
                }
            }
        }
    }

    /**
     * Tries to put one ad (and its companion, if any) into the feed at the next valid slot, adding
     * dividers around full-page rows. It then drops floater rows the ad manager reports, and calls
     * notifyBrandSafetyAdDropped when a brand-safety ad finds no slot.
     */
    fun placeAd(adHolder: AdSlotHolder,
                currentFirstVisibleItemIndex: Int,
                lastShownItemIndex: Int,
                floatingViewCoordinator: FloaterController,
                notifyBrandSafetyAdDropped: () -> Unit) {

        val lastPlacedAdIndex = adManager.lastPlacedAdIndex()
        val minItemsBeforeShown = adHolder.ad.min_items_before_shown
        val currentOffset = itemCount
        val ad = adHolder.ad

        if (logger.isEnabled) {
            Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                    "[${section.logId}] trying to place ad (lastPlacedAdIndex = ${lastPlacedAdIndex}, lastShownItemIndex = ${lastShownItemIndex}, minItemsBeforeShown = ${minItemsBeforeShown}, size = ${currentOffset})")
        }

        // The feed must hold at least min_items_before_shown rows beyond the last ad. For example,
        // with the last ad at 10, a minimum of 5 and 14 rows, 15 > 14 and the ad waits.
        if (lastPlacedAdIndex + minItemsBeforeShown > currentOffset) {
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "[${section.logId}] not enough items in feed to place ad")
            }
            return
        }

        val adInsertIndex = findAdInsertIndex(lastShownItemIndex, ad)

        if (adInsertIndex == -1) {
            // No position found: a brand safety ad is dropped
            if (AdTrackingHelper.shouldUseBrandSafety() && ad.shouldUseBrandSafety()) {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            "Brand Safety ad can't not be placed, as next insert index ${(lastShownItemIndex +1)} has past the ad insertion range")
                }
                notifyBrandSafetyAdDropped()
            }
            return
        }

        // findAdInsertIndex only returns anchor + 1, so adInsertIndex is at least 1 and the
        // preceding row exists.
        val precedingItem = items[adInsertIndex - 1]
        // Null when the ad goes at the very end of the list.
        val trailingItem = items.getOrNull(adInsertIndex)

        val adItem = ad.item

        // Counts the items from the last ad up to the slot, and adDrift records how far this
        // overshoots the requested minimum. For example, rows 4 to 8 counting 1 each give 5; with
        // a minimum of 3, the drift is 2.
        val effectiveMinItemBeforeShown = items.subList(Math.max(lastPlacedAdIndex, 0), adInsertIndex)
                .fold(0) { sum, item -> sum + item.countItems() }
        val adInsert = createAdItem(adHolder)
        adInsert.adDrift = effectiveMinItemBeforeShown - minItemsBeforeShown

        adManager.onAdInserted()

        val insertedAdIndex: Int
        // Two full-page rows must not touch, so a divider goes in first and the ad moves down one
        // place.
        if (precedingItem.fullPage && adInsert.fullPage) {
            items.add(adInsertIndex, PackageDividerItem())
            notifyItemInserted(adInsertIndex)
            insertedAdIndex = adInsertIndex + 1
        } else {
            insertedAdIndex = adInsertIndex
        }
        items.add(insertedAdIndex, adInsert)
        notifyItemInserted(insertedAdIndex)
        if (logger.isEnabled) {
            Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                    "[${section.logId}] + $insertedAdIndex (${adInsert.javaClass.simpleName} - ad type: ${ad.ad_type} / ${ad.sub_type} | item type: ${adItem?.type} | content item type: ${adItem?.refersTo?.type})")
        }

        // Tracks the bottom-most inserted row, because that row decides whether a divider is
        // needed above the trailing row.
        var lastInsertedItem: PackageItem = adInsert
        val companionAdHolder = ad.dfp_companion_ad
        // The companion ad always sits directly under the main ad.
        val companionAdIndex = insertedAdIndex + 1
        if (companionAdHolder != null) {
            val companionAdInsert = createAdItem(companionAdHolder)
            lastInsertedItem = companionAdInsert
            items.add(companionAdIndex, companionAdInsert)
            if (logger.isEnabled) {
                Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                        "[${section.logId}] + $companionAdIndex (${companionAdInsert.javaClass.simpleName} - ad type: ${companionAdHolder.ad.ad_type} / ${companionAdHolder.ad.sub_type} | item type: ${companionAdHolder.ad.item?.type} | content item type: ${companionAdHolder.ad.item?.refersTo?.type})")
            }
            notifyItemInserted(companionAdIndex)
        }

        // add divider below full page ad if needed
        if (lastInsertedItem.fullPage && trailingItem != null && trailingItem.fullPage) {
            // The divider goes under whichever of the ad or its companion was inserted last.
            val dividerIndex: Int = if (companionAdHolder == null) insertedAdIndex + 1 else companionAdIndex + 1
            items.add(dividerIndex, PackageDividerItem())
            notifyItemInserted(dividerIndex)
        }

        // clean up floating motion recycler views
        val floatingIndices = adManager.getFloatingIndices(currentFirstVisibleItemIndex)
        // Ad rows among the reported indices have their floater removed and their ad destroyed.
        // Then every reported index, ad or not, is removed from the list.
        if (floatingIndices.isNotEmpty()) {
            val adItems = floatingIndices.map { items[it] }
            adItems
                    .filterIsInstance<AbstractAdItem<*>>()
                    .forEach {
                        floatingViewCoordinator.removeFloater(it.adHolder.ad.position)
                        it.adHolder.destroyAd()
                    }
            removeIndices(floatingIndices)
        }
    }

    /**
     * Returns the adapter to its empty state, including carousel buffering, the held cover,
     * numbering and recorded divider positions, and redraws everything.
     */
    fun reset() {
        items.clear()

        pendingItems.clear()
        awaitingFirstBatch = true
        pendingHeaderItem = null

        mainItemMatched = false
        firstFeedItemIndex = -1

        dividerDecoration.clearPositions()

        notifyDataSetChanged()
    }

    /**
     * Returns the first row that shows the item, either directly or as a member of a list row, or
     * -1 when none does.
     */
    fun indexOfItem(itemId: String): Int {
        for (i in items.indices) {
            val item = items[i]
            // Matches the item itself or any of its grouped items by id
            if (item is GatewayItem<*> &&
                    item.item.id == itemId) {
                return i
            } else if (item is ItemListProvider) {
                for (audioItem in item.getItems()) {
                    if (audioItem.id == itemId) {
                        return i
                    }
                }
            }
        }
        return -1
    }

    /**
     * Starting at the anchor row of the next ad slot, walks the feed and marks up to
     * adInsertionRangeNgl placement rows as brand-safe. It collects the tags, keywords, adjacent
     * topics and source URLs of up to three items from each such row and from the next placement
     * row. Returns null when the list ends before the limit is reached.
     */
    fun buildBrandSafetyData(lastShownItemIndex: Int): BrandSafetyTargetingKeys? {
        var count = 0
        val brandSafetyTags = LinkedHashSet<String>()
        val brandSafetyKeywords = LinkedHashSet<String>()
        val brandSafetyAdjacentTopics = LinkedHashSet<String>()
        val brandSafetyContentUrls = LinkedHashSet<String>()
        var isFirstItemClean: Boolean? = null

        val adInsertIndex = findAdInsertIndex(lastShownItemIndex, null)
        var firstBrandSafetyContentUrl: String? = null

        if (logger.isEnabled) {
            Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                    " >>> Brand Safety: Next Ad insert index starts at $adInsertIndex")
        }

        // Starts at the anchor row just above the slot. When there is no slot (-1), max(-2, 0)
        // starts the walk at row 0.
        var index = Math.max(adInsertIndex - 1, 0)
        val maxCount = AdTrackingHelper.adInsertionRangeNgl
        while (index < itemCount) {
            val item = items[index]

            if (item is AdPlacementItem) {

                var nextItem: PackageItem?
                var nextItemIndex = index
                // Finds the next placement row after index, skipping any rows in between, or null
                // at the end.
                do {
                    val i = ++nextItemIndex
                    nextItem = items.getOrNull(i)
                } while (nextItem != null && nextItem !is AdPlacementItem)

                // skip positions inside an expandable group
                if (item is ExpandableItem && item.isExpandable &&
                        nextItem is ExpandableItem && nextItem.isExpandable) {
                    // just skip
                } else {
                    // count counts anchors, not items. For example, with a limit of 3 and
                    // placement rows at 5, 7 and 9, the walk returns at index 9.
                    count++

                    item as BrandSafetyAware
                    // Setting this flag is what lets findAdInsertIndex later accept the row as an
                    // anchor for a brand-safety ad.
                    item.isBrandSafetyOk = true

                    val startInsertIndex = index
                    item.forEachItem(3) {
                        brandSafetyTags.addAll(it.legacyItem.brandSafetyTags)
                        brandSafetyKeywords.addAll(it.legacyItem.brandSafetyKeywords)
                        brandSafetyAdjacentTopics.addAll(it.legacyItem.brandSafetyAdjacentTopics)

                        // Only the first source URL seen across the walk is kept. isFirstItemClean
                        // is set from that item's tags and stays null when that item has none.
                        if (it.legacyItem.sourceURL != null && firstBrandSafetyContentUrl == null) {
                            firstBrandSafetyContentUrl = it.legacyItem.sourceURL
                            if (it.legacyItem.brandSafetyTags.isNotEmpty()) {
                                isFirstItemClean = it.legacyItem.brandSafetyTags.contains("b:clean")
                            }
                        }

                        addIfNotNull(brandSafetyContentUrls, it.legacyItem.sourceURL)

                        if (logger.isEnabled) {
                            Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                    " >>> Brand Safety item at $startInsertIndex: [${it.legacyItem.strippedTitle}], tags ${it.legacyItem.brandSafetyTags}, keywords ${it.legacyItem.brandSafetyKeywords}, adjacent topics ${it.legacyItem.brandSafetyAdjacentTopics}, content url ${it.legacyItem.sourceURL}")
                        }
                    }

                    // The row after the anchor also feeds the targeting sets, but it never sets
                    // the first URL or the clean flag.
                    if (nextItem != null) {
                        val indexFixed = index
                        nextItem.forEachItem(3) {
                            brandSafetyTags.addAll(it.legacyItem.brandSafetyTags)
                            brandSafetyKeywords.addAll(it.legacyItem.brandSafetyKeywords)
                            brandSafetyAdjacentTopics.addAll(it.legacyItem.brandSafetyAdjacentTopics)

                            addIfNotNull(brandSafetyContentUrls, it.legacyItem.sourceURL)

                            // Logged only for the last anchor in range.
                            if (count == maxCount) {
                                if (logger.isEnabled) {
                                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                                            " >>> Brand Safety item at ${indexFixed + 1}: [${it.legacyItem.strippedTitle}], tags ${it.legacyItem.brandSafetyTags}, keywords ${it.legacyItem.brandSafetyKeywords}, adjacent topics ${it.legacyItem.brandSafetyAdjacentTopics}, content url ${it.legacyItem.sourceURL}")
                                }
                            }
                        }
                    }
                }
            }

            // Checked after every row, placement or not, so the walk returns as soon as the limit
            // is reached.
            if (count >= maxCount) {
                if (logger.isEnabled) {
                    Log.d(if (logger === Logger.main) Logger.tag else "${Logger.tag}: ${logger.name}",
                            " >>> Brand Safety: Next Ad insert index ends at ${index + 1}")
                }
                return BrandSafetyTargetingKeys(
                        brandSafetyTags,
                        brandSafetyKeywords,
                        brandSafetyAdjacentTopics,
                        brandSafetyContentUrls,
                        firstBrandSafetyContentUrl,
                        isFirstItemClean
                )
            }

            ++index
        }

        // Not enough eligible insert point found
        return null
    }

    /**
     * Returns the first item of the first content row among the visible positions, or null when
     * none is visible or the feed is empty.
     */
    fun findVisibleItem(): ValidItem<FeedItem>? {
        if (itemCount > 0) {
            // Positions are clamped to the list, so NO_POSITION (-1) becomes 0 instead of failing.
            val firstVisible: Int = layoutManager.findFirstVisibleItemPosition().coerceIn(0, itemCount - 1)
            val lastVisible: Int = layoutManager.findLastVisibleItemPosition().coerceIn(0, itemCount - 1)

            for (it in items.subList(firstVisible, lastVisible + 1)) {
                if (it is GatewayItem<*>) {
                    return it.item
                } else if (it is ItemListProvider) {
                    // A list row answers with its first item, which is null for an empty list, and
                    // the search stops there.
                    return it.getItems().firstOrNull()
                }
            }
        }
        return null
    }

    /**
     * Use to fetch items in range plus [extraItemsThreshold] to prefetch. Clips boundary to 0 and itemCount - 1
     */
    fun getItemsInRange(extraItemsThreshold: Int = 0): List<PackageItem> {
        val total = itemCount
        if (total == 0) {
            return emptyList()
        }
        // Only completely visible positions count. With none, both ends come back as -1 and clamp
        // towards the top of the list.
        val from = (layoutManager.findFirstCompletelyVisibleItemPosition() - extraItemsThreshold).coerceIn(0, total - 1)
        val to = (layoutManager.findLastCompletelyVisibleItemPosition() + extraItemsThreshold).coerceIn(0, total - 1)
        // subList is a view backed by items, so a structural change to items invalidates the
        // returned list.
        return items.subList(from, to + 1)
    }

    /**
     * Reserves space for dividers and paints them, reading rows from the adapter's items list.
     */
    inner class DividerDecoration : RecyclerView.ItemDecoration() {
        /**
         * Thin divider height, used above expandable rows.
         */
        private val dividerHeight = context.resources.getDimensionPixelSize(R.dimen.package_divider_height)
        private val dividerPaint = Paint()
        /**
         * Adapter positions of rows seen while drawing with no divider above or below. The row
         * after such a position gets a divider drawn on top. The set only empties through
         * clearPositions.
         */
        private val dividerPositions: MutableSet<Int> = LinkedHashSet()

        init {
            dividerPaint.color = ViewUtils.getThemeColor(context, R.attr.dividerDefault)
        }

        /**
         * No divider above full-page rows or rows that forbid one. The first row gets one unless
         * it is a feed header. Otherwise a divider appears only when the row above is content, an
         * ad, hidden, a group header, a "see more" row or a divider row.
         */
        private fun hasDividerBefore(item: PackageItem, itemAdapterPosition: Int): Boolean {
            if (item.fullPage || !item.isTopDividerAllowed) {
                return false
            }
            val previousItem = items.getOrNull(itemAdapterPosition - 1)
            return if (previousItem == null) item !is FeedHeaderMarker
            else previousItem is GatewayItem<*>
                    || previousItem is ItemListProvider
                    || previousItem is AbstractAdItem<*>
                    || previousItem is HiddenItem
                    || previousItem is GroupHeaderItem
                    || previousItem is SeeMoreItem
                    || previousItem is PackageDividerItem
        }

        /**
         * A divider goes under a row only when the next row is full-page and this row is not.
         */
        private fun hasDividerAfter(item: PackageItem, itemAdapterPosition: Int,): Boolean {
            if (!item.isBottomDividerAllowed) {
                return false
            }
            if (item.fullPage) {
                return false
            }
            val nextItem = items.getOrNull(itemAdapterPosition + 1)
            return nextItem != null && nextItem.fullPage
        }

        /**
         * Rows inside an expandable group are not dividable and get the thin height; all other
         * rows get the thick one.
         */
        private fun isDividable(item: PackageItem) = item !is ExpandableItem || !item.isExpandable

        /**
         * The gaps reserved here match the heights onDraw paints, so the dividers fill space that
         * was left empty.
         */
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val itemAdapterPosition = parent.getChildAdapterPosition(view)
            // Views being removed or not yet bound have no adapter position and get no offsets.
            if (itemAdapterPosition == RecyclerView.NO_POSITION) {
                return
            }
            val item = items[itemAdapterPosition]
            val topDividerHeight = (if (isDividable(item)) thickDividerHeight else dividerHeight)
            outRect.set(
                    0,
                    if(hasDividerBefore(item, itemAdapterPosition)) topDividerHeight else 0,
                    0,
                    if (hasDividerAfter(item, itemAdapterPosition)) thickDividerHeight else 0)
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // Paints into the gaps reserved by getItemOffsets: above each child, past its top
            // margin, and below it, past its bottom margin.
            for (viewIndex in 0 until parent.childCount) {
                val child = parent.getChildAt(viewIndex)
                val childAdapterPosition = parent.getChildAdapterPosition(child)
                if (childAdapterPosition == RecyclerView.NO_POSITION) {
                    continue
                }
                val item = items[childAdapterPosition]
                val width = parent.width.toFloat()

                val beforeDividable = hasDividerBefore(item, childAdapterPosition)
                val afterDividable = hasDividerAfter(item, childAdapterPosition)

                // Records positions with no divider on either side for the top-divider check on
                // the next row.
                if (!afterDividable && !beforeDividable) {
                    dividerPositions.add(childAdapterPosition)
                }

                // A top divider is also drawn when the previous position was recorded, even though
                // hasDividerBefore is false for this row.
                if (beforeDividable || dividerPositions.contains(childAdapterPosition - 1)) {
                    val top: Float = (child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin).toFloat()
                    val topDividerHeight = (if (isDividable(item)) thickDividerHeight else dividerHeight)
                    c.drawRect(0f, top - topDividerHeight, width, top, dividerPaint)
                }
                if (afterDividable) {
                    val bottom = (child.bottom + (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin).toFloat()
                    c.drawRect(0f, bottom, width, bottom + thickDividerHeight, dividerPaint)
                }
            }
        }

        fun clearPositions() {
            dividerPositions.clear()
        }

    }

    /**
     * Adds one row at index without header, numbering or full-page divider handling. Nothing
     * happens when the factory returns null.
     */
    fun insertItem(item: ValidItem<FeedItem>, index: Int) {
        val packageItem = createItem( item.getSize() ?: defaultSize, item, null, null)
        if (packageItem != null) {
            items.add(index, packageItem)
            notifyItemInserted(index)
            logger.info("Successfully inserted an item at $index.")
        }
    }

    /**
     * Entry point for each feed item, in feed order. Muted items are dropped, and cover items are
     * dropped in the home carousel of a non-personal section.
     */
    fun addItemFromFeed(item: ValidItem<FeedItem>) {
        if (section.isMuted(item.legacyItem)) {
            // This item should be muted
            return
        }
        // Suppress any cover items when rendered in Home Carousel
        if (isInHomeCarousel && !section.isPersonalSection && item is CoverItem<*>) {
            return
        }

        // While buffering, each item is held. Three carousel-eligible items in a row become one
        // carousel cover row. An ineligible item makes all held items, including itself, go
        // through addItem as normal rows and ends buffering.
        if (isInHomeCarousel && awaitingFirstBatch && pendingItems.size < 3) {
            pendingItems.add(item)
            if (CarouselCoverItem.isCarouselEligible(item)) {
                if (pendingItems.size == 3)  {
                    // Enough items collected for the carousel cover
                    val offset = items.size
                    appendItem(CarouselCoverItem(pendingItems.toList()))
                    notifyItemInserted(offset)
                    // we are not waiting anymore!
                    awaitingFirstBatch = false
                    pendingItems.clear()
                }
            } else {
                pendingItems.forEach { addItem(it) }
                pendingItems.clear()
                awaitingFirstBatch = false
            }
        }

        else if (section.hasCover() && item is CoverItem<*>) {
            pendingHeaderItem = item as CoverItem<FeedItem>
        } else {
            if ((pendingHeaderItem != null)) {
                // The flag is true when the held cover's main item is the same item that follows
                // it. It is set before both rows are built, so it affects them and every later
                // row.
                mainItemMatched = pendingHeaderItem?.mainItem?.id == item.id
                addItem(pendingHeaderItem!!)
            }
            pendingHeaderItem = null
            addItem(item)
        }
    }

    /**
     * Flushes what addItemFromFeed still holds: a cover with no item after it, and carousel items
     * that never reached three. An empty feed outside the carousel still gets its section header.
     * The actions row then goes at the end.
     */
    fun finishAddingItems() {
        val headerItem = pendingHeaderItem
        if (headerItem != null) {
            addItem(headerItem)
        }
        pendingHeaderItem = null
        if (pendingItems.isNotEmpty()) {
            pendingItems.forEach { addItem(it) }
            pendingItems.clear()
        }
        if (items.size == 0 && !isInHomeCarousel) {
            if (addSectionHeader(parentSection ?: section) > 0) {
                notifyItemInserted(0)
            }
        }
        addPackageActions()
    }

    /**
     * Returns up to adInsertionRangeNgl source URLs of items in placement rows, starting at the
     * anchor row of the next ad slot, or at row 0 when there is none. Rows that are not placement
     * rows, and items without a URL, contribute nothing.
     */
    fun getSourceUrls(lastShownItemIndex: Int): List<String> {
        val adInsertionRangeNgl = AdTrackingHelper.adInsertionRangeNgl
        val adInsertIndex = findAdInsertIndex(lastShownItemIndex, null)
        val subList = items.subList(Math.max(adInsertIndex - 1, 0), items.size)

        return subList
                .flatMap {
                    when (it) {
                        !is AdPlacementItem -> emptyList()
                        is ItemListProvider -> it.getItems()
                        is GatewayItem<*> -> listOf(it.item)
                        is StoryboardAdPackageItem -> listOf(it.item.toValidItem())
                        else -> emptyList()
                    }
                }
                .mapNotNull { it?.legacyItem?.sourceURL }
                .take(adInsertionRangeNgl)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PackageItemViewHolder {
        // Full-height cards are sized to the list's height minus one thick divider.
        val targetHolder = recyclerViewHeight - thickDividerHeight
        // The when is exhaustive, so every ViewType needs a holder here.
        return when (ViewType.entries[viewType]) {

            ViewType.DIVIDER -> {
                PackageDividerViewHolder(parent)
            }
            ViewType.FEED_HEADER_MAGAZINE                   -> MagazineHeaderViewHolder(
                    parent,
                    actionHandler)
            ViewType.FEED_HEADER_PACKAGE                    -> PackageHeaderViewHolder2(
                    parent,
                    actionHandler)
            ViewType.FEED_HEADER_PACKAGE_CONDENSED          -> PackageHeaderViewHolder(
                    parent,
                    actionHandler)
            ViewType.FEED_HEADER_PROFILE                    -> ProfileHeaderHolder(
                    parent,
                    actionHandler)
            ViewType.FEED_HEADER_TOPIC                      -> TopicHeaderViewHolder(
                    parent,
                    subsectionsBarState,
                    actionHandler)
            ViewType.FEED_HEADER_COMMUNITY                  -> FeedHeaderCommunityViewHolder(parent, actionHandler)
            ViewType.FEED_HEADER_TODAY                      -> TodayTabHeaderViewHolder(parent)
            ViewType.FEED_ACTIONS                           -> EndOfFeedHolder(
                    parent,
                    actionHandler)
            ViewType.FRANCHISE_CAROUSEL                     -> FranchiseCarouselHolder(
                    parent,
                    actionHandler)
            ViewType.FRANCHISE_SINGLE                       -> PackageGatewayViewHolder(
                    parent,
                    actionHandler)
            ViewType.GROUP_HEADER                           -> GroupHeaderViewHolder(
                    parent,
                    actionHandler)
            ViewType.RECOMMENDED_TOPICS_CARD                -> FollowDiscoveryViewHolder(context, parent, targetHolder)
            ViewType.RECOMMENDED_MAGAZINES_CARD             -> MagazineCarouselViewHolder.create(
                    parent,
                    sectionViewUsageTracker,
                    actionHandler
            )
            ViewType.SPONSOR_HEADER                         -> SponsorHeaderViewHolder(parent)
            ViewType.ITEM_HOME_CAROUSEL_COVER               -> HomeCarouselCoverViewHolder(
                    parent,
                    parentSection,
                    section,
                    actionHandler)
            ViewType.ITEM_INTRO                             -> IntroViewHolder(
                    parent,
                    actionHandler)
            ViewType.ITEM_SECTION                           -> SectionViewHolder(
                    section,
                    parent,
                    actionHandler)
            ViewType.ITEM_SECTION_STORYBOARD                -> StoryboardItemViewHolder(
                    parent,
                    section,
                    actionHandler)
            ViewType.ITEM_POST_SMALL,
            ViewType.ITEM_POST_MEDIUM,
            ViewType.ITEM_POST_LARGE,
            ViewType.ITEM_POST_FULL_PAGE                   ->
                GenericItemViewHolder.create(
                        section,
                        ViewType.entries[viewType],
                        parent,
                        actionHandler)
            ViewType.ITEM_STATUS_COMPOSE                   -> StatusComposeViewHolder(context)
            ViewType.ITEM_STATUS_SMALL,
            ViewType.ITEM_STATUS_MEDIUM,
            ViewType.ITEM_STATUS_SECTION                   -> StatusItemViewHolder.create(
                    section,
                    ViewType.entries[viewType],
                    parent,
                    actionHandler)
            ViewType.ITEM_VIDEO_SMALL,
            ViewType.ITEM_VIDEO_MEDIUM                     -> PackageItemVideoViewHolder.create(
                    section,
                    ViewType.entries[viewType],
                    parent,
                    actionHandler)
            ViewType.ITEM_IMAGE,
            ViewType.ITEM_IMAGE_FULL_PAGE                  ->
                PackageItemImageViewHolder.create(
                        section,
                        ViewType.entries[viewType],
                        parent,
                        actionHandler)
            ViewType.AD_MRAID                               -> AdContainerViewHolder.create(
                    parent,
                    adManager)
            ViewType.AD_MRAID_FULL_PAGE                     -> AdContainerViewHolder.create(
                    parent,
                    adManager,
                    true)
            ViewType.AD_VAST                                -> VideoAdViewHolder.create(
                    parent,
                    adManager,
                    section)
            ViewType.AD_CONSTRUCTED_NATIVE                  -> NativeAdItem2.create(
                    parent,
                    adEventHandler,
                    false,
                    targetHolder
            )
            ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD       -> StoryboardItemViewHolder(
                    parent,
                    section,
                    actionHandler)
            ViewType.AD_CONSTRUCTED_NATIVE_DFP              -> NativeAdItem2.create(
                    parent,
                    adEventHandler,
                    true,
                    targetHolder
            )
            ViewType.AD_SHADOW                              -> AdShadowViewHolder(parent)
            // A no-ad row is an empty, GONE view, so it takes no space in the list.
            ViewType.AD_NO_AD                               -> {
                val view = View(parent.context)
                view.visibility = View.GONE
                NoAdViewHolder(view)
            }
            ViewType.SEE_MORE                               -> SeeMoreViewHolder(parent, actionHandler)
            ViewType.HIDDEN_ITEM -> HiddenItemViewHolder(parent, actionHandler)
        }
    }

    /**
     * Replaces every gateway row whose item equals itemToHide, or is now muted, with a HiddenItem
     * that keeps the original row. With itemToHide null, only muted rows are replaced.
     */
    fun replaceWithHiddenMessage(messageResId: Int, itemToHide: FeedItem? = null) {
        for (i in items.indices) {
            val packageItem = items[i]
            if (packageItem is GatewayItem<*>) {
                val item = packageItem.item.legacyItem
                if (item == itemToHide || section.isMuted(item)) {
                    items[i] = HiddenItem(packageItem, messageResId)
                    section.onItemHidden(item)
                    notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * Puts back every hidden row whose item is no longer muted, including rows hidden through
     * itemToHide, but only when the section reports pending hidden items.
     */
    fun restoreHiddenItems() {
        if (!section.hasPendingHidden()) {
            return
        }
        for (i in items.indices) {
            val item = items[i]
            if (item is HiddenItem) {
                val originalItem = item.originalItem
                if (!section.isMuted(originalItem.item.legacyItem)) {
                    items[i] = originalItem
                    section.onItemRestored(originalItem.item.legacyItem)
                    notifyItemChanged(i)
                }
            }
        }
    }

    override fun onBindViewHolder(holder: PackageItemViewHolder, position: Int) {
        val item = items[position]
        holder.bind(item, section)
        if (item is GatewayItem<*>) {
            val number = item.item.legacyItem.positionInFeed
            // Binding a row whose feed position is within five of the section's last feed item
            // calls actionHandler.follow. For example, with 30 feed items (last index 29),
            // positions 24 and above trigger it, and it fires again on every such bind.
            if (number != null && number + 5 >= section.feedItems.size - 1) {
                actionHandler.follow()
            }
        }
    }

    /**
     * Backs the invisible no-ad row; binding it does nothing.
     */
    private class NoAdViewHolder(view: View) : PackageItemViewHolder(view) {
        override fun bind(packageItem: PackageItem, section: Section) {}
    }
}
