package flipboard.gui.section

import android.view.View
import app.sectioncover.SectionCover
import flipboard.gui.section.item.StatusItemViewContract
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The item of an invitation page: the [cover] already showing the invitation. The page has no
 * feed item to bind, so binding leaves the invitation as it is.
 */
class InviteRendererWrapper(private val cover: SectionCover) : StatusItemViewContract {
    override fun setTopOffset(topOffset: Int): Boolean = cover.setTopOffset(topOffset)

    override fun getItem(): FeedItem? = cover.item

    override fun getView(): View = cover

    override fun bind(section: Section?, contentSection: Section?, item: FeedItem?) {}

    override fun isSelectable(): Boolean = false
}
