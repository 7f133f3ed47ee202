package flipboard.gui.section

import android.os.Parcel
import android.os.Parcelable
import flipboard.json.JsonParser
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.model.VendorVerification
import flipboard.service.AdMetricsReporter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import kotlin.math.abs
import kotlin.math.min

/**
 * One flipped page of a section: the [items] laid out with a [template] (one item an area), or a
 * [pagebox] of the feed, an ad, the cover of a section in the home carousel, or a page that stands
 * for a state ([pageType]: loading, no content).
 * [score] tells how well the items fit the template's areas ([SectionPageFactory] keeps the page
 * that scores best).
 */
class Group private constructor(
    val section: Section?,
    val template: SectionPageTemplate,
    val items: MutableList<FeedItem>,
    val pagebox: SidebarGroup?,
    val pageType: LoadState,
    /** The ad the page shows, for an ad page. */
    val ad: AdMetricsReporter.AdSlotHolder?,
) : Parcelable {
    var score: Int = 0

    /** The number shown beside the first item in a numbered section (0: none). */
    var firstItemDisplayNumber: Int = 0

    /** For a page of a franchise (a series of items the feed groups together): which page of it this is. */
    var franchiseMeta: AdCampaignTracker? = null

    /** The open-measurement scripts of the franchise's ad, run while the page is shown. */
    var openMeasurementVerification: List<VendorVerification>? = null

    /** Set once the page's items were checked against the brand safety of the ads next to it. */
    var isBrandSafetyOk: Boolean = false

    /**
     * The page shows no section header above its items (no toolbar, or only ads laid out full page):
     * set by the adapter before the page's views are made.
     */
    var hideHeader: Boolean = false

    /** The page shows its [pagebox]: the item standing for it took one of the page's areas. */
    val isPageboxUsed: Boolean
        get() = pagebox != null && items.any { it.type == PAGEBOX_ITEM_TYPE }

    /** A page of [item] alone. */
    constructor(section: Section, template: SectionPageTemplate, item: FeedItem, pageType: LoadState) :
        this(section, template, mutableListOf(item), null, pageType, null)

    /** A page of [items] in the order given, one an area of [template] (e.g. a home carousel cover). */
    constructor(section: Section, template: SectionPageTemplate, items: MutableList<FeedItem>, pageType: LoadState) :
        this(section, template, items, null, pageType, null)

    /** The page of [ad], showing [item] (what the ad shows). */
    constructor(section: Section, template: SectionPageTemplate, item: FeedItem, ad: AdMetricsReporter.AdSlotHolder) :
        this(section, template, mutableListOf(item), null, LoadState.AD, ad)

    /**
     * A page of [template] filled from [candidates]: each area gets the item that fits it best
     * (in the order of [candidates] when [preserveItemOrderStrictly]), [pagebox] (when given)
     * taking the first area. Scored for a page of [width] x [height] pixels.
     */
    constructor(
        section: Section,
        template: SectionPageTemplate,
        candidates: List<FeedItem>,
        pagebox: SidebarGroup?,
        portrait: Boolean,
        width: Int,
        height: Int,
        preserveItemOrderStrictly: Boolean,
    ) : this(section, template, ArrayList(), pagebox, LoadState.REGULAR, null) {
        val areas = template.getAreas(portrait)
        val pool = candidates.toMutableList()
        val picked = arrayOfNulls<FeedItem>(areas.size)
        var total = 0
        val firstArea = if (pagebox != null && areas.isNotEmpty()) {
            picked[0] = pageboxItem(pagebox)
            1
        } else {
            0
        }
        // The larger areas choose first, among the next few items of the pool.
        val order = (firstArea until areas.size).sortedByDescending { areas[it].getSize(portrait) }
        for (areaIndex in if (preserveItemOrderStrictly) (firstArea until areas.size).toList() else order) {
            if (pool.isEmpty()) break
            val window = if (preserveItemOrderStrictly) 1 else min(pool.size, areas.size + 1)
            var best = 0
            var bestScore = Int.MIN_VALUE
            for (i in 0 until window) {
                val itemScore = scoreItem(width, height, areas[areaIndex], section, pool[i], portrait, null)
                if (itemScore > bestScore) {
                    best = i
                    bestScore = itemScore
                }
            }
            picked[areaIndex] = pool.removeAt(best)
            total += bestScore
        }
        items.addAll(picked.filterNotNull())
        // A page with empty areas is worth little.
        score = total - (areas.size - items.size) * EMPTY_AREA_MALUS
    }

    /** A page of [pagebox] alone (a module such as a sign-up prompt, or a list of its items). */
    constructor(section: Section, pagebox: SidebarGroup) :
        this(section, GroupStyle.single, mutableListOf(pageboxItem(pagebox)), pagebox, LoadState.REGULAR, null)

    /** A page that stands for the section's state (loading, no content). */
    constructor(pageType: LoadState) :
        this(null, GroupStyle.single, ArrayList(), null, pageType, null)

    /**
     * What a page is: a page of items, a full page ad, the cover of a section in the home
     * carousel, or one standing for the section's state.
     */
    enum class LoadState { REGULAR, AD, FAVORITE_COVER, LOADING, NO_CONTENT }

    override fun toString(): String = "Group(${template.name}, ${items.size} items, $pageType)"

    override fun describeContents(): Int = 0

    /**
     * A page is kept across a restart of its screen as its section's remote id, its template's name,
     * its kind, its items and pagebox as JSON and its first display number. An ad is not kept.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(section?.remoteId)
        dest.writeString(template.name)
        dest.writeInt(pageType.ordinal)
        dest.writeStringList(items.map { JsonParser.toJson(it) })
        dest.writeString(pagebox?.let { JsonParser.toJson(it) })
        dest.writeInt(firstItemDisplayNumber)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
            override fun createFromParcel(source: Parcel): Group {
                val remoteId = source.readString()
                val section = remoteId?.let { FlipboardManager.instance.user.findSection(it) ?: Section(it) }
                val templateName = source.readString().orEmpty()
                val template = FlipboardManager.instance.findTemplateByName(templateName)
                    ?: (GroupStyle.all + CoverTemplates.all).firstOrNull { it.name == templateName }
                    ?: GroupStyle.single
                val pageType = LoadState.values()[source.readInt()]
                val items = ArrayList<String>().also { source.readStringList(it) }
                    .mapNotNullTo(ArrayList()) { JsonParser.fromJson(it, FeedItem::class.java) }
                val pagebox = JsonParser.fromJson(source.readString(), SidebarGroup::class.java)
                return Group(section, template, items, pagebox, pageType, null).also {
                    it.firstItemDisplayNumber = source.readInt()
                }
            }

            override fun newArray(size: Int): Array<Group?> = arrayOfNulls(size)
        }

        private const val EMPTY_AREA_MALUS = 200

        /** The type of the item that stands for a pagebox on its page. */
        private const val PAGEBOX_ITEM_TYPE = "pagebox"

        /** The item that stands for [pagebox] on its page. */
        private fun pageboxItem(pagebox: SidebarGroup): FeedItem = FeedItem(PAGEBOX_ITEM_TYPE).apply {
            id = "pagebox-" + (pagebox.groupId ?: pagebox.pageboxHints?.type)
            title = pagebox.title
        }

        /**
         * How well [item] fits [area] of a page of [cardWidth] x [cardHeight] pixels: a picture
         * wants a large area of its own shape, text alone a small one; a long title wants room.
         * Why is told in [out] (when given).
         */
        @JvmStatic
        fun scoreItem(
            cardWidth: Int,
            cardHeight: Int,
            area: SectionPageTemplate.Area,
            section: Section,
            item: FeedItem,
            portrait: Boolean,
            out: StringBuilder?,
        ): Int {
            val areaWidth = cardWidth * area.getWidth(portrait)
            val areaHeight = cardHeight * area.getHeight(portrait)
            val share = area.getSize(portrait)
            var score = 0
            val image = item.availableImage
            if (image != null && image.original_width > 0 && image.original_height > 0) {
                // A picture is worth more the more of the page it gets, less the more it must be
                // cropped to the area's shape.
                score += (share * 100).toInt()
                val imageRatio = image.original_width.toFloat() / image.original_height
                val areaRatio = if (areaHeight > 0) areaWidth / areaHeight else 1f
                val crop = abs(imageRatio - areaRatio) / maxOf(imageRatio, areaRatio)
                score -= (crop * 50).toInt()
                // A picture smaller than its area is blown up.
                if (image.original_width < areaWidth / 2 || image.original_height < areaHeight / 2) score -= 30
                out?.append("image share=$share crop=$crop; ")
            } else {
                // Text alone on a large area leaves it empty.
                score += if (share > 0.5f) -60 else 20
                out?.append("text share=$share; ")
            }
            val titleLength = item.title?.length ?: 0
            if (titleLength > 80 && share < 0.2f) {
                score -= 20
                out?.append("long title; ")
            }
            if (item.isVideo && share >= 0.5f) score += 20
            if (section.isMagazine() && item.captionText != null) score += 10
            return score
        }
    }
}
