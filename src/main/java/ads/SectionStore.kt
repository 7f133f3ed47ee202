package ads

import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

/**
 * Per-section state keyed by Section. Lookups for unknown sections return null.
 */
interface SectionStore {
    val sectionId: String

    /** The screen holding these sections is the one shown. */
    var isActive: Boolean

    val sectionNames: MutableMap<Section, String?>

    val sectionEnabled: MutableMap<Section, Boolean?>

    val sectionViews: MutableMap<Section, SectionViewUsageTracker>

    /** The sections the user engaged with (opened an item of, asked for the options of) on this screen. */
    val engagedSections: MutableMap<Section, Boolean>

    /** Per section, the id of the first item the user saw when the feed last settled: the feed reopens there. */
    fun savedPositions(): MutableMap<Section, String?>

    /** A preselected item (one the screen was opened for) was already opened full screen. */
    fun openedPreselectedItem(): Boolean

    fun setOpenedPreselectedItem(opened: Boolean)
}
