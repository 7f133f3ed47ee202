/*
 * Renders a group header row from a GroupHeaderItem: a title, a subtitle that is hidden when
 * empty, and an opt-out control. bind stores the item so that the click listener wired in init can
 * pass its franchise item to the action handler. The opt-out view shows only when the header has a
 * name and the franchise item's FeedItem has an opt-out section link.
 */
package feed.packages

import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.model.FeedItem
import flipboard.service.Section
import ui.ViewUtils

class GroupHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
        PackageItemViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.package_group_header, parent, false)) {

    private val titleView = itemView.findViewById<TextView>(R.id.package_group_header_title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.package_group_header_subtitle)
    private val optOutView = itemView.findViewById<View>(R.id.package_group_header_opt_out)
    private lateinit var groupHeaderItem: GroupHeaderItem

    init {
        optOutView.setOnClickListener { onOptOutClick(it) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val viewItem = packageItem as GroupHeaderItem
        groupHeaderItem = viewItem

        titleView.text = viewItem.name
        ViewUtils.setTextOrGone(subtitleView, groupHeaderItem.description)
        val showOptOut = groupHeaderItem.name != null &&
                (groupHeaderItem.franchiseItem.legacyItem as FeedItem).optOutSectionLink != null
        optOutView.visibility = if (showOptOut) View.VISIBLE else View.GONE
    }

    private fun onOptOutClick(view: View) {
        // Reads the lateinit field, so this requires bind to have run before the first click.
        actionHandler.handleOptOut(groupHeaderItem.franchiseItem)
    }
}
