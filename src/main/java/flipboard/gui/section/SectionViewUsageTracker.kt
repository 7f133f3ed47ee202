package flipboard.gui.section

import feed.packages.collectFeedItems
import flipboard.model.FeedItem
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Tracks how a section feed is viewed for the usage log: kept per section by the screens that
 * show it ([ads.SectionStore.sectionViews]).
 */
class SectionViewUsageTracker(
    /** The feed is shown as a vertical carousel of packages rather than as flip pages. */
    val isCarouselStyle: Boolean = false,
    /** The feed is shown inside another screen's carousel (e.g. the home carousel). */
    val isCuratedItem: Boolean = false,
    /** The section this feed is a subsection of, when it is one. */
    val parentSection: Section? = null,
    /** The section and item the user came from. */
    val navFromSection: Section? = null,
    val navFromItem: FeedItem? = null,
) {
    /** The items the user opened from this feed. */
    var viewCount: Int = 0

    /**
     * The time the user spent in the section's feed in this view (ms), with the time reported from
     * screens opened from it ([events]).
     */
    var timeSpent: Long = 0

    private var started = false
    /** When the feed came on screen (ms since boot); 0 while it is not on screen. */
    private var shownSince = 0L

    /** A view of the section is going on ([start] was called, [stop] not yet). */
    val isStarted: Boolean get() = started

    /** The user began viewing [section]'s feed, coming from [navFrom]: the section's enter event is sent and time counts. */
    fun start(section: Section, navFrom: String) {
        started = true
        timeSpent = 0
        viewCount = 0
        seenItemIds.clear()
        shownSince = android.os.SystemClock.elapsedRealtime()
        usage.UsageEventFactory.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        currentSection = section
        currentNavFrom = navFrom
    }

    /**
     * The feed went out of sight (another page or screen came in front): its time stops counting
     * and the section's exit event tells the time spent so far, as viewed from [navFrom].
     */
    fun pause(section: Section, navFrom: String) {
        countShownTime()
        submitExit(section, navFrom)
    }

    /** The feed came back in sight within the same view: its time counts again. */
    fun resume() {
        if (started && shownSince == 0L) shownSince = android.os.SystemClock.elapsedRealtime()
    }

    /** The view of the section ended: its exit event tells the time spent and the items opened. */
    fun stop() {
        if (!started) return
        countShownTime()
        currentSection?.let { submitExit(it, currentNavFrom) }
        started = false
    }

    private val seenItemIds = HashSet<String>()
    private var pendingItemCount = 0
    private var pendingAdCount = 0

    /**
     * The feed settled showing [items] of [section]: the items not seen before in this view count
     * toward the next [submit].
     */
    fun trackItems(items: List<feed.packages.PackageItem>, section: Section, navFrom: String) {
        logItemsDisplayed(items.collectFeedItems(), section, navFrom)
    }

    /**
     * A flipped page of [section] came on screen showing [items] (reached [navFrom], e.g. "layout"):
     * the items not seen before in this view count toward the next [submit].
     */
    @Suppress("UNUSED_PARAMETER")
    fun logItemsDisplayed(items: List<FeedItem>, section: Section, navFrom: String) {
        items.forEach { item ->
            val id = item.idString ?: return@forEach
            if (seenItemIds.add(id)) pendingItemCount++
        }
    }

    /**
     * Round-up items (an item with a carousel of similar items) came on screen: each one's display
     * is sent on its own, as a pagebox of its similar items.
     */
    fun logRoundUpItemsDisplayed(items: List<FeedItem>) {
        items.forEach { item ->
            usage.UsageEventFactory.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.pagebox_display, currentSection, item)
                .set(UsageEvent.CommonEventData.display_style, "roundup")
                .set(UsageEvent.CommonEventData.number_items, item.similarItems?.size ?: 0)
                .submit()
        }
    }

    /** The user saw [items] of the pagebox [pagebox] (e.g. a carousel scrolled to them): they count toward the next [submit]. */
    @Suppress("UNUSED_PARAMETER")
    fun trackItemsSeen(items: List<FeedItem>, pagebox: FeedItem) {
        items.forEach { item ->
            val id = item.idString ?: return@forEach
            if (seenItemIds.add(id)) pendingItemCount++
        }
    }

    /**
     * The pagebox [pagebox] of [section] (of [displayType], listing [itemType]) was shown at
     * [position] of the feed: its display event is sent.
     */
    fun trackPageboxImpression(section: Section, pagebox: FeedItem, displayType: String, itemType: String, position: Int) {
        usage.UsageEventFactory.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.pagebox_display, section, pagebox)
            .set(UsageEvent.CommonEventData.display_style, displayType)
            .set(UsageEvent.CommonEventData.item_type, itemType)
            .set(UsageEvent.CommonEventData.nav_position, position)
            .submit()
    }

    /** An ad came into view in the feed. */
    fun countAd() {
        pendingAdCount++
    }

    /** The reader reached [ad]'s page (in a flipped feed): it counts as an ad seen. */
    @Suppress("UNUSED_PARAMETER")
    fun onAdPlaced(ad: flipboard.model.Ad) {
        countAd()
    }

    /** Items or ads were seen since the last [submit]. */
    fun hasPendingEvent(): Boolean = pendingItemCount > 0 || pendingAdCount > 0

    /** Sends how many new items (and ads) of [section] the user saw, coming from [navFrom], and starts counting again. */
    fun submit(section: Section, navFrom: String) {
        usage.UsageEventFactory.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.viewed, section)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.num_items, pendingItemCount)
            .set(UsageEvent.CommonEventData.number_items, pendingAdCount)
            .submit()
        pendingItemCount = 0
        pendingAdCount = 0
    }

    private var currentSection: Section? = null
    private var currentNavFrom: String? = null

    private fun countShownTime() {
        if (shownSince != 0L) {
            timeSpent += android.os.SystemClock.elapsedRealtime() - shownSince
            shownSince = 0L
        }
    }

    private fun submitExit(section: Section, navFrom: String?) {
        usage.UsageEventFactory.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.exit, section)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.time_spent, timeSpent)
            .set(UsageEvent.CommonEventData.view_count, viewCount)
            .submit()
    }

    companion object {
        /** Takes time spent in a section (e.g. in its items read in a custom tab) to its feed, as [post]. */
        @JvmField
        val tracker = SectionViewDurations()
        private val timeSpentEvents: PublishSubject<SectionTimeSpentEvent> = PublishSubject.create()

        /** Reports time spent on a screen opened from a section to whichever feed shows it. */
        @JvmStatic
        fun post(event: SectionTimeSpentEvent) {
            timeSpentEvents.onNext(event)
        }

        /** The time spent reported from now on, for every section. */
        @JvmStatic
        fun events(): Observable<SectionTimeSpentEvent> = timeSpentEvents
    }
}
