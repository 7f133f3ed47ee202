/*
 * Helpers for section actions. One submits a usage event for an edit tap. Another opens the
 * view-all-members bottom sheet, hides the bottom bar and submits two usage events.
 */
package ads.reporting

import usage.UsageEventFactory
import community.CommentItem
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Submits a usage event for a tap on the fast section switcher.
 */
private fun submitFastSwitcherUsage(section: Section) {
    UsageEventFactory
        .create(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section)
        .submit()
}

/**
 * target_id is set only when subsections is non-null. It holds their remote ids joined by commas,
 * so ids a and b give "a,b", and an empty list gives an empty string.
 */
fun logEditTapped(section: Section, navFrom: String, subsections: List<TopicInfo>? = null) {
    val usage = UsageEventFactory
        .create(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.tap_edit, section)
    usage[UsageEvent.CommonEventData.nav_from] = navFrom
    subsections?.let { usage[UsageEvent.CommonEventData.target_id] = it.joinToString(",") { it.remoteid } }
    usage.submit()
}

fun showViewAllMembers(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) = flipboardActivity.run {
    bottomSheetLayout.apply {
        // The sheet peeks at two thirds of the layout's height, for example 800 for a height of
        // 1200.
        peekSheetTranslation = height * 2.0f / 3.0f
        // Dismissing the sheet calls onSheetDismissed, which asks the activity to close its bottom
        // sheet.
        showWithSheetView(CommentItem(flipboardActivity, section).build(), null) { sheet -> onSheetDismissed(flipboardActivity, sheet) }
    }
    // The bottom bar is hidden at once, without animation, while the sheet is open.
    setBottomBarVisible(visible = false, animated = false)

    // A fast-switcher tap event is submitted, followed by a general click event carrying method
    // "view_all_members".
    submitFastSwitcherUsage(section)

    val usage = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
    usage[UsageEvent.CommonEventData.method] = "view_all_members"
    usage[UsageEvent.CommonEventData.type] = section.feedType
    usage[UsageEvent.CommonEventData.section_id] = section.remoteId
    usage[UsageEvent.CommonEventData.nav_from] = navFrom
    usage.submit()
}

private fun onSheetDismissed(flipboardActivity: FlipboardActivity, sheet: BottomSheetLayout) {
    flipboardActivity.closeBottomSheet()
}
