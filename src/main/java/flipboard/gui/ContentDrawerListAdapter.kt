/*
 * Builds one view per item, chosen in getView by the item's kind: headers become text headers,
 * sections become tiles (or a weighted row of tiles when their brick joins several sections), the
 * carousel becomes a horizontally scrolling row, and folders become bold rows. Every tile is made
 * by sectionTile, which sets its own click handler to open the section. The list rows themselves
 * are therefore never enabled.
 */
package flipboard.gui

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.section.SectionLinkNavigator
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.TripleBrick

/**
 * The list of one explore tab: headers, sections (a tap opens the section, reported with
 * [navFrom]), rows of tiles (sections whose bricks share a row), folders and the spotlight
 * carousel. [isFromTOCSelected]: the list is shown from the bottom navigation's tab, so the
 * guide switcher header is shown with the current edition.
 */
class ContentDrawerListAdapter(
    private val activity: FlipboardActivity,
    private val items: List<ContentDrawerListItem>,
    private val navFrom: String?,
    private val isFromTOCSelected: Boolean = false,
) : BaseAdapter() {

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): ContentDrawerListItem = items[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getViewTypeCount(): Int = ContentDrawerListItem.TYPE_COUNT

    /**
     * The adapter contract needs each itemType to lie in 0 until TYPE_COUNT, as ListView requires
     * for recycling views by type.
     */
    override fun getItemViewType(position: Int): Int = items[position].itemType

    /**
     * Rows are never enabled, so the list draws no row selection and takes no row clicks; taps
     * reach only the click listeners set on the tiles.
     */
    override fun isEnabled(position: Int): Boolean = false

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The guide-switcher header is tested before the plain header. Outside the bottom
        // navigation's tab it gets a null title and so is hidden.
        return when (val item = items[position]) {
            is ContentDrawerListItemHeaderWithGuideSwitcher -> headerView(
                if (isFromTOCSelected) item.guideSwitch.current?.displayName else null
            )
            is ContentDrawerListItemHeader -> headerView(item.title)
            is CarouselCard -> carouselView(item.sections)
            is ConfigFolder -> textRow(item.title, bold = true)
            is ConfigSection -> sectionRow(item)
            else -> textRow(null, bold = false)
        }
    }

    private fun headerView(title: String?): View = TextView(activity).apply {
        text = title ?: ""
        // A null or empty title hides the header, so it takes no room and leaves no padding gap.
        visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        setTypeface(typeface, Typeface.BOLD)
        val pad = resources.getDimensionPixelSize(R.dimen.content_drawer_row_padding)
        // With a row padding of 8 px the header gets 16 px above and 4 px below, setting it apart
        // from the rows it heads.
        setPadding(pad, pad * 2, pad, pad / 2)
    }

    private fun textRow(title: String?, bold: Boolean): TextView = TextView(activity).apply {
        text = title ?: ""
        if (bold) setTypeface(typeface, Typeface.BOLD)
        val pad = resources.getDimensionPixelSize(R.dimen.content_drawer_row_padding)
        setPadding(pad, pad, pad, pad)
        gravity = Gravity.CENTER_VERTICAL
    }

    /** A section, or a row of the sections whose tiles were joined into its brick. */
    private fun sectionRow(section: ConfigSection): View {
        // For example, a DualBrick whose child is null yields only this section, and the single
        // tile is returned below.
        val rowSections = when (val brick = section.brick) {
            is DualBrick -> listOfNotNull(section, brick.childBrick?.section)
            is TripleBrick -> listOfNotNull(section, brick.secondColumn?.section, brick.thirdColumn?.section)
            else -> listOf(section)
        }
        if (rowSections.size == 1) return sectionTile(section)
        return LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // A width of 0 with weight 1 splits the row evenly: three tiles in a 900 px row get
            // 300 px each.
            rowSections.forEach { addView(sectionTile(it), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
        }
    }

    private fun carouselView(sections: List<ConfigSection>): View {
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        sections.forEach { row.addView(sectionTile(it)) }
        // A HorizontalScrollView takes a single child, so the tiles go into an inner row that can
        // be wider than the screen.
        return HorizontalScrollView(activity).apply { addView(row) }
    }

    private fun sectionTile(section: ConfigSection): TextView = textRow(section.title, bold = false).apply {
        // Without a remote id the tile gets no click listener and is only text.
        val remoteId = section.remoteid
        if (remoteId != null) {
            setOnClickListener {
                SectionLinkNavigator.forRemoteId(remoteId, null, section.title, null, section.imageURL)
                    .open(activity, navFrom)
            }
        }
    }
}
