package flipboard.gui.section

import ads.ActionSheetBuilder
import com.flipboard.data.models.ValidSectionLink
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.service.Section

/**
 * The overflow sheet of a topic's header: sharing the topic ([parentSection] when the shown
 * [section] is one of its subsections) and, when the header has them, the topic's [subsections]
 * (the one shown marked; picking one shows it through [onSubsectionSelected]).
 */
class TopicOverflowMenu(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val parentSection: Section?,
    private val subsections: List<ValidSectionLink>?,
    private val onSubsectionSelected: ((sectionLink: ValidSectionLink) -> Unit)?,
) {
    fun show() {
        val topic = parentSection ?: section
        val sheet = ActionSheetBuilder.create(activity)
        sheet.addAction(R.string.share) {
            SectionActions.performShare(SectionNavParams(activity, topic, "topic_header"), ShareInfo.SectionShare(topic))
        }
        val onSelected = onSubsectionSelected
        if (subsections != null && onSelected != null) {
            for (link in subsections) {
                sheet.addActionItem(
                    title = link.title.orEmpty(),
                    selected = Section.remoteIdsMatch(link.remoteId, section.remoteId),
                ) { onSelected(link) }
            }
        }
        sheet.show()
    }
}
