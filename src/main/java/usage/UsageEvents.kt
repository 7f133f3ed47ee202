package usage

import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Usage events of the vertical feeds, built on [UsageEventFactory]. */
object UsageEvents {

    /** The user opened the composer from [section] (and [item], when one) through the [type] button; the caller submits it. */
    @JvmStatic
    fun createComposeEvent(section: Section, item: FeedItem?, type: String): UsageEvent =
        UsageEventFactory.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_create, section, item)
            .set(UsageEvent.CommonEventData.type, type)

    /**
     * An ad ([surrogate]) of [section] came into view: it sits at [imageIndex] among the feed's rows
     * and was asked for after [contentIndex] items, [contentItem] rows off the place the server asked for.
     */
    @JvmStatic
    fun submitAdPlacement(section: Section, imageIndex: Int, contentIndex: Int, contentItem: Int, surrogate: Ad) {
        UsageEventFactory.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.display, section, surrogate.item)
            .set(UsageEvent.CommonEventData.is_ad, true)
            .set(UsageEvent.CommonEventData.type, surrogate.ad_type)
            .set(UsageEvent.CommonEventData.nav_position, imageIndex)
            .set(UsageEvent.CommonEventData.page_num, contentIndex)
            .set(UsageEvent.CommonEventData.num_items, contentItem)
            .submit()
    }
}
