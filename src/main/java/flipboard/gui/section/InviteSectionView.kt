/*
 * A magazine-cover page for an invite: it builds its own single-style group in LOADING state
 * around a placeholder FeedItem, binds a SectionCover to the section and invite, and adds that
 * cover, wrapped, as an item view.
 */
package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import app.sectioncover.SectionCover
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.service.Section

/**
 * Has no standard View constructor, so it can be created only in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class InviteSectionView(context: Context, val invite: Invite, section: Section, parentSection: Section?, navFrom: String) :
        SectionPageView(context, Group(section, GroupStyle.single, FeedItem("synthetic-client-unknown-item-type"), Group.LoadState.LOADING), section, parentSection,
        null, navFrom) {

    init {
        // The cover is bound before it is wrapped and added, so it carries the invite data from
        // the start.
        val sectionCover = SectionCover(context).apply {
            bindInvite(section, invite)
        }
        addItemView(InviteRendererWrapper(sectionCover))
        magazineCoverPage = true
    }

    /**
     * Empty because the added cover view renders the page content.
     */
    override fun drawContent(canvas: Canvas, textPaint: Paint) {
        // no-op
    }

}
