package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * Where a section action runs: the screen it was started from, the section it acts in (none for
 * an item opened on its own), and where the user came from, for usage events. [isScrolling]: asked
 * from an item of the scrolling (vertical) feed.
 */
class SectionNavParams(
    val flipboardActivity: FlipboardActivity,
    val section: Section?,
    val navFrom: String,
    val isNavFromItemPromoted: Boolean = false,
    val isScrolling: Boolean = false,
)
