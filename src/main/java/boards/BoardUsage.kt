package boards

import flipboard.model.TocSection
import flipboard.toolbox.usage.UsageEvent

/** Usage events about boards (feeds the user builds from topics). */
object BoardUsage {

    /**
     * A board of kind [type] (e.g. "topical_board") was created from [navFrom], holding [count]
     * sections: the new [board]'s id and title go with it.
     */
    fun logBoardCreated(type: String, count: Int, navFrom: String, board: TocSection) {
        val event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.section)
        event[UsageEvent.CommonEventData.type] = type
        event[UsageEvent.CommonEventData.number_items] = count
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event[UsageEvent.CommonEventData.section_id] = board.remoteid
        event[UsageEvent.CommonEventData.target_id] = board.boardId
        event.submit()
    }
}
