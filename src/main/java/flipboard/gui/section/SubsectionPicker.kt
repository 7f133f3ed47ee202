package flipboard.gui.section

import ads.ActionSheetBuilder
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.service.Section

/**
 * The sheet a section's title opens: the subsections of [parentSection] ([allSubsections]), the one
 * shown ([section]) marked; picking another one hands it to [onUserSelectedSubsection]. A section
 * shown without subsections has nothing to pick from, so no sheet shows.
 */
class SubsectionPicker(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section? = null,
    private val allSubsections: List<ValidSectionLink>? = null,
    private val onUserSelectedSubsection: ((ValidSectionLink) -> Unit)? = null,
) {
    fun show() {
        val subsections = allSubsections.orEmpty()
        if (subsections.isEmpty()) return
        val sheet = ActionSheetBuilder(activity)
        (parentSection?.title ?: section.title)?.let { sheet.addHeader(it) }
        subsections.forEach { link ->
            val isShown = link.remoteId == section.remoteId
            sheet.addActionItem(link.title ?: link.remoteId, selected = isShown) {
                if (!isShown) onUserSelectedSubsection?.invoke(link)
            }
        }
        sheet.show()
    }
}
