/*
 * Fills a section's overflow menu with favourite and delete entries and runs what each entry does.
 * The home entry is Add or Remove depending on whether the section is a favourite when the menu is
 * built, and either way it hands the FlipNetwork request to attemptFavoriteSection. Delete appears
 * only when allowed and the feed is a board, and it acts only after a confirmation dialog. Every
 * action taken goes through logTap first, so the usage event names the action, method, nav_from
 * and section id.
 */
package actions

import ads.reporting.attemptFavoriteSection
import androidx.appcompat.app.AlertDialog
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.io.FlipNetwork
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import rxutil.applySchedulers
import utils.StringFormat

/** The options a section's menu offers wherever a section is listed (the table of contents' tiles). */
object SectionActionsMenu {

    /**
     * Adds to [menu]: Add to Home or Remove from Home (the home carousel's favourites), and, with
     * [allowDelete], Delete for a custom feed (a board of the user's). [method] and [navFrom] go
     * into the usage events.
     */
    fun addSectionActions(
        menu: OverflowMenu,
        activity: FlipboardActivity,
        section: Section,
        method: UsageEvent.MethodEventData,
        navFrom: String,
        allowDelete: Boolean,
    ) {
        // Exactly one of the two home entries is added, so a section never shows both Add and
        // Remove at once.
        if (FlipNetwork.isFavorite(section)) {
            menu.addItemWithId(R.string.action_sheet_remove_from_home) {
                logTap(UsageEvent.EventDataType.remove_from_home, method, navFrom, section)
                // The tap is logged before the request is made, so the event records the attempt
                // whatever the server answers.
                FlipNetwork.removeFavorite(section, navFrom).attemptFavoriteSection(activity, navFrom, section, UsageEvent.EventDataType.remove_from_home, method, navFrom)
            }
        } else {
            menu.addItemWithId(R.string.action_sheet_add_to_home) {
                logTap(UsageEvent.EventDataType.add_to_home, method, navFrom, section)
                // Past home's limit, the favourites-full alert offers to make room.
                FlipNetwork.addFavorite(section, navFrom).attemptFavoriteSection(activity, navFrom, section, UsageEvent.EventDataType.add_to_home, method, navFrom)
            }
        }
        // Both conditions must hold: a board listed with allowDelete false, or a non-board with it
        // true, gets no Delete entry.
        if (allowDelete && section.feedType == "board") {
            menu.addItemWithId(R.string.action_sheet_delete_section) {
                // Cancel dismisses the dialog with nothing logged, because the delete event is
                // submitted only inside delete.
                AlertDialog.Builder(activity)
                    .setTitle(R.string.delete_section_alert_title)
                    .setMessage(StringFormat.format(activity.getString(R.string.delete_section_alert_message_format), section.title))
                    .setPositiveButton(R.string.delete_button) { _, _ -> delete(section, method, navFrom) }
                    .setNegativeButton(R.string.cancel_button, null)
                    .show()
            }
        }
    }

    private fun delete(section: Section, method: UsageEvent.MethodEventData, navFrom: String) {
        logTap(UsageEvent.EventDataType.delete, method, navFrom, section)
        // Only when the server call succeeds is the section unfollowed locally; a failure just
        // logs a warning and leaves the user's sections unchanged.
        FlipboardManager.instance.flapClient.getApiService().deleteBoards(listOf(section.remoteId))
            .applySchedulers()
            .subscribe(
                { FlipboardManager.instance.currentUser.unfollowSection(section, true, navFrom) },
                { Logger.defaultLogger.warn("board ${section.remoteId} not deleted: $it") }
            )
    }

    private fun logTap(type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData, navFrom: String, section: Section) {
        val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.section)
        event[UsageEvent.CommonEventData.type] = type
        event[UsageEvent.CommonEventData.method] = method
        event[UsageEvent.CommonEventData.nav_from] = navFrom
        event[UsageEvent.CommonEventData.section_id] = section.remoteId
        event.submit()
    }
}
