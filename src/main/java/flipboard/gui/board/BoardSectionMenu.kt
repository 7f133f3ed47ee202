/*
 * Adds board actions to an overflow menu and opens the matching editor when one is chosen. A
 * section gets one entry: editing for an empty board, or personalizing, which opens the customize
 * sheet. A magazine gets an edit entry only when the current user is its author. Each action runs
 * onSelect before it opens its editor.
 */
package flipboard.gui.board

import ads.reporting.BoardEditor
import ads.reporting.showEditMagazineMenu
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.OverflowMenu
import flipboard.model.Magazine
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import reporting.ReportingHelper
import utils.StringFormat

fun OverflowMenu.openSectionMenu(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onSelect: () -> Unit
) {
    // An empty board has nothing to personalize, so it gets an edit entry titled with the
    // section's name.
    if (section.isEmptyBoard) {
        val title = StringFormat.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title)
        addItemWithTitle(title) { editSectionAction(onSelect, flipboardActivity, section, navMethod, navFrom) }
    } else {
        addItemWithId(R.string.magazine_menu_personalize) {
            personalizeAction(
                onSelect,
                flipboardActivity,
                section,
                navMethod,
                navFrom
            )
        }
    }
}

private fun editSectionAction(
    onSelect: () -> Unit,
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    onSelect()
    BoardEditor.showSectionActions(flipboardActivity, section, navMethod, navFrom)
}

private fun personalizeAction(
    onSelect: () -> Unit,
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    // onSelect runs before the sheet opens, as it does in every action here.
    onSelect()
    // Receives the presenter's resultHandled flag, which is true only when the save created a
    // board.
    val onBoardDismiss = { shouldRefresh: Boolean ->
        personalizeCallback(flipboardActivity, section, navFrom, shouldRefresh)
    }
    // Passes only onDismiss, so the sheet uses the default button labels.
    BoardCustomizePresenter.show(flipboardActivity, section, navMethod, navFrom, onDismiss = onBoardDismiss)
}

private fun personalizeCallback(flipboardActivity: FlipboardActivity, section: Section, navFrom: String, shouldRefresh: Boolean) {
    ReportingHelper.logEvent(flipboardActivity, section, navFrom, shouldRefresh)
}

fun OverflowMenu.openMagazineMenu(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String,
    onSelect: () -> Unit
) {
    // No magazine found for the section's target means no menu item is added.
    val magazine = FlipboardManager.instance.currentUser.findMagazine(section.meta.magazineTarget)
    // The edit entry appears only when the current user's uid equals the magazine author's userid.
    if (magazine != null && FlipboardManager.instance.currentUser.uid == magazine.author.userid) {
        val title = StringFormat.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title)
        addItemWithTitle(title) { editMagazineAction(onSelect, flipboardActivity, section, magazine, navMethod, navFrom) }
    }
}

private fun editMagazineAction(
    onSelect: () -> Unit,
    flipboardActivity: FlipboardActivity,
    section: Section,
    magazine: Magazine,
    navMethod: UsageEvent.MethodEventData,
    navFrom: String
) {
    onSelect()
    showEditMagazineMenu(flipboardActivity, section, magazine, navMethod, navFrom)
}
