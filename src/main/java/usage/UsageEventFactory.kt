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

    /** The kind of [ad] as usage events name it: the type of the item it shows (e.g. "post", "video"); null for an ad with no item. */
    @JvmStatic
    fun getAdType(ad: Ad): String? = ad.item?.type
}
