package personalize

import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.board.BoardCustomizePresenter
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Personalising a section on a screen of its own (under [experiments.PersonalizationExperiment]):
 * the section's customise view over the whole screen, opened expanded instead of peeking.
 */
object PersonalizeScreen {

    fun open(activity: FlipboardActivity, section: Section, navFrom: String) {
        val sheetLayout = activity.bottomSheetLayout
        sheetLayout.dismissSheet()
        val presenter = BoardCustomizePresenter(
            section,
            activity,
            sheetLayout,
            UsageEvent.MethodEventData.personalize,
            navFrom,
            R.string.save_changes_button_title,
            R.string.cancel_button,
        ) { }
        sheetLayout.setPeekSheetTranslation(sheetLayout.height.toFloat())
        sheetLayout.showWithSheetView(presenter.getCustomizeView(), null)
        sheetLayout.expandSheet()
    }
}
