package usage

import android.content.Intent
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Usage events about a section and, optionally, one of its items: the event's category and action,
 * with the section's id, the item's id, the service the item comes from and the page it is on.
 */
object UsageEventFactory {

    /**
     * A new event in [category] for [action] on [section] (the section id), [item] (the item id),
     * [service] (the item's service) and [pageNum] (the page, when not negative). Missing values are
     * left unset. The caller adds its own data and submits it.
     */
    @JvmStatic
    @JvmOverloads
    fun create(
        category: UsageEvent.EventCategory,
        action: UsageEvent.EventAction,
        section: Section?,
        item: FeedItem? = null,
        service: String? = null,
        pageNum: Int = -1,
    ): UsageEvent {
        val event = UsageEvent.create(action, category)
        section?.let { event[UsageEvent.CommonEventData.section_id] = it.remoteId }
        item?.id?.let { event[UsageEvent.CommonEventData.item_id] = it }
        service?.let { event[UsageEvent.CommonEventData.service] = it }
        if (pageNum >= 0) {
            event[UsageEvent.CommonEventData.page_num] = pageNum
        }
        return event
    }

    /**
     * Logs that [sectionId] (and [item] of [service], when given) was opened from outside the app,
     * as the [intent] that opened it says: a section enter event whose nav_from is the intent's
     * "launch_from" (e.g. "widget").
     */
    @JvmStatic
    fun logOpen(intent: Intent, sectionId: String, item: FeedItem?, service: String?) {
        val event = create(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, null, item, service)
        event[UsageEvent.CommonEventData.section_id] = sectionId
        intent.getStringExtra("launch_from")?.let { event[UsageEvent.CommonEventData.nav_from] = it }
        event.submit()
    }

    /**
     * A new item event (category item, action enter; the caller may change both) on [item] of
     * [section], with where the user came from: [navFrom], [navFromPage] when given, [navPosition]
     * (the item's place in the carousel it was opened from, when not negative) and whether the item
     * was promoted. The caller adds its own data and submits it.
     */
    @JvmStatic
    fun createItemEvent(
        item: FeedItem,
        section: Section?,
        navFrom: String?,
        navFromPage: String?,
        navPosition: Int,
        isNavFromItemPromoted: Boolean,
    ): UsageEvent {
        val event = create(UsageEvent.EventCategory.item, UsageEvent.EventAction.enter, section, item, item.service)
        navFrom?.let { event[UsageEvent.CommonEventData.nav_from] = it }
        navFromPage?.let { event[UsageEvent.CommonEventData.nav_from_page] = it }
        if (navPosition >= 0) {
            event[UsageEvent.CommonEventData.nav_position] = navPosition
        }
        if (isNavFromItemPromoted) {
            event[UsageEvent.CommonEventData.promoted] = true
        }
        return event
    }

    /**
     * Logs that [item] was opened to be read (its item enter event), on a tablet or a phone
     * ([isTablet]).
     */
    @JvmStatic
    fun recordItemOpened(
        item: FeedItem,
        section: Section?,
        navFrom: String?,
        navFromPage: String?,
        isTablet: Boolean,
        navPosition: Int,
        isNavFromItemPromoted: Boolean,
    ) {
        val event = createItemEvent(item, section, navFrom, navFromPage, navPosition, isNavFromItemPromoted)
        event[UsageEvent.CommonEventData.is_tablet] = isTablet
        event.submit()
    }

    /**
     * Logs that the user finished viewing [item]: how long it was on screen ([time_spent_ms]), how
     * it was reached ([nav_method], [grid_column_number] of a grid, [nav_from], [nav_from_page],
     * [nav_position]), whether it was an ad, promoted, and read in reader mode ([reader_mode]).
     */
    @JvmStatic
    fun logItemView(
        item: FeedItem,
        section: Section?,
        is_ad: Boolean,
        nav_method: Int,
        grid_column_number: Int,
        time_spent_ms: Long,
        nav_from: String?,
        nav_from_page: String?,
        reader_mode: Boolean,
        nav_position: Int,
        isNavFromItemPromoted: Boolean,
    ) {
        val event = createItemEvent(item, section, nav_from, nav_from_page, nav_position, isNavFromItemPromoted)
        event.eventAction = UsageEvent.EventAction.viewed
        event[UsageEvent.CommonEventData.nav_method] = nav_method
        event[UsageEvent.CommonEventData.grid_column_number] = grid_column_number
        event[UsageEvent.CommonEventData.time_spent] = time_spent_ms
        if (is_ad) {
            event[UsageEvent.CommonEventData.is_ad] = true
        }
        if (reader_mode) {
            event[UsageEvent.CommonEventData.reader_mode] = true
        }
        event.submit()
    }

    /**
     * Logs that [item] was opened in a screen outside the app's item page (e.g. a custom tab): its
     * item enter event, with where it was reached from ([nav_from], [nav_from_page],
     * [nav_from_info], [nav_position]) and whether that was promoted.
     */
    @JvmStatic
    fun logItemViewClose(
        item: FeedItem,
        section: Section?,
        nav_from: String?,
        nav_from_page: String?,
        nav_from_info: String?,
        nav_position: Int,
        isNavFromItemPromoted: Boolean,
    ) {
        val event = createItemEvent(item, section, nav_from, nav_from_page, nav_position, isNavFromItemPromoted)
        nav_from_info?.let { event[UsageEvent.CommonEventData.nav_from_info] = it }
        event.submit()
    }

    /**
     * A new event for flipping a web page (not an item) found in [section]: [url] when known, and
     * where the flip started ([navFrom]). The caller submits it.
     */
    @JvmStatic
    fun createFlipUrlEvent(section: Section?, url: String?, navFrom: String?): UsageEvent {
        val event = create(UsageEvent.EventCategory.item, UsageEvent.EventAction.flip, section)
        url?.let { event[UsageEvent.CommonEventData.url] = it }
        navFrom?.let { event[UsageEvent.CommonEventData.nav_from] = it }
        return event
    }

    /** The kind of [ad] as usage events name it: the type of the item it shows (e.g. "post", "video"); null for an ad with no item. */
    @JvmStatic
    fun getAdType(ad: Ad): String? = ad.item?.type
}
