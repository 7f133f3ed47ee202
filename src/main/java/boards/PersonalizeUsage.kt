package boards

import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/** Usage events of personalising a section (its customise sheet). */
object PersonalizeUsage {

    /**
     * The customise sheet of [section] was shown, opened from [navFrom], with [subsections] (the
     * topics the section holds now; their ids go comma-joined as the target).
     */
    fun logCustomizeShown(section: Section, navFrom: String, subsections: List<TopicInfo>) {
        val event = UsageEvent.create(UsageEvent.EventAction.display, UsageEvent.EventCategory.section)
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.personalize
        event[UsageEvent.CommonEventData.section_id] = section.remoteId
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event[UsageEvent.CommonEventData.target_id] = subsections.joinToString(",") { it.remoteid }
        event.submit()
    }
}
