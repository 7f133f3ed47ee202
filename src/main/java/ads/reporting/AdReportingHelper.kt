package ads.reporting

import android.content.Context
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Usage events of the sheets offered around a section's follow (and the ads that led to it). */
object AdReportingHelper {
    /**
     * The personalise sheet offered after following [section] from [navFrom] was closed:
     * [dismissedByUser] when the user closed it without saving a choice.
     */
    @JvmStatic
    fun reportPersonalize(context: Context, section: Section, navFrom: String, dismissedByUser: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.personalize_for_you)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
            .set(UsageEvent.CommonEventData.success, !dismissedByUser)
            .submit()
    }
}
