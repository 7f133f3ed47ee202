package reporting

import android.app.Activity
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import usage.UsageEventFactory

/** Usage reports of the section screens' own actions. */
object ReportingHelper {

    /**
     * Reports that the section's customize sheet, opened from [navFrom], was closed; [changed]
     * tells whether the user saved changes to the section's layout.
     */
    @JvmStatic
    fun logEvent(activity: Activity, section: Section, navFrom: String, changed: Boolean) {
        UsageEventFactory.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.edit, section)
            .set(UsageEvent.CommonEventData.type, UsageEvent.MethodEventData.personalize)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .set(UsageEvent.CommonEventData.success, if (changed) 1 else 0)
            .submit()
    }
}
