package usage

import flipboard.model.Ad
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Usage events about a section, with the section's data already set. */
object UsageHelper {

    /** An event of [action] in [category] about [section] (its section_id and service). */
    @JvmStatic
    fun create(category: UsageEvent.EventCategory, action: UsageEvent.EventAction, section: Section): UsageEvent =
        UsageEvent.create(action, category)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.service, section.service)

    /**
     * Reports where [ad] was placed in [section]: on page [pageIndex], as the section's ad number
     * [adIndex] (from 0), [drift] pages later than its minimum distance from the previous ad.
     */
    @JvmStatic
    fun trackAdPlacement(section: Section, pageIndex: Int, adIndex: Int, drift: Int, ad: Ad) {
        create(UsageEvent.EventCategory.section, UsageEvent.EventAction.display, section)
            .set(UsageEvent.CommonEventData.is_ad, 1)
            .set(UsageEvent.CommonEventData.item_id, ad.ad_id)
            .set(UsageEvent.CommonEventData.type, ad.ad_type)
            .set(UsageEvent.CommonEventData.page_num, pageIndex)
            .set(UsageEvent.CommonEventData.nav_position, adIndex)
            .set(UsageEvent.CommonEventData.ad_drift, drift)
            .submit()
    }
}
