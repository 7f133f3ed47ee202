package flipboard.gui.section

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import flipboard.core.R
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * The page a section shows while it has no pages of items: its first load still going (a busy
 * indicator), or, once [load] is called, why there is nothing to show (offline, a private
 * profile, a magazine still empty, every item muted, ...) with the action that helps, if any.
 * Only created in code.
 */
@SuppressLint("ViewConstructor")
class SectionPlaceholderView(context: Context, section: Section, parentSection: Section?, navFrom: String) :
    // One area (the single template) for its one view, as the invite page has: the page lays out
    // one view an area, one item an area.
    SectionPageView(context, Group(section, GroupStyle.single, FeedItem("synthetic-client-unknown-item-type"), Group.LoadState.LOADING), section, parentSection, null, navFrom) {

    private val noContentView = View.inflate(context, R.layout.section_no_content, null) as NoContentView

    init {
        noContentView.section = section
        noContentView.setLoading(true)
        addItemView(noContentView)
    }

    /** The section's load ended with nothing to show: the page says why. */
    fun load() {
        noContentView.setLoading(false)
    }
}
