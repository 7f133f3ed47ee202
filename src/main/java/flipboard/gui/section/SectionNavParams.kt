package flipboard.gui.section

import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * Where a section action runs: the screen it was started from, the section it acts in (none for
 * an item opened on its own), and where the user came from, for usage events. [isScrolling]: the
 * action comes from the scrolling feed rather than flipped pages (ad requests say so as "ngl").
 */
class SectionNavParams(
    val flipboardActivity: FlipboardActivity,
    val section: Section?,
    val navFrom: String,
    val isNavFromItemPromoted: Boolean = false,
    val isScrolling: Boolean = false,
)
