package ads

import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section

/**
 * Per-section state keyed by Section. Lookups for unknown sections return null.
 */
interface SectionStore {
    val sectionId: String

    fun isActive(): Boolean

    val sectionNames: Map<Section, String?>

    val sectionEnabled: Map<Section, Boolean?>

    fun setActive(active: Boolean)

    val sectionViews: Map<Section, SectionViewUsageTracker>
}
