/*
 * Binds the end-of-feed footer for a section, choosing among three arrangements of title,
 * description and share buttons. bind checks for a community section first, then for an
 * ActionsItem with isEdition set, and otherwise shows only the large share button. Both share
 * buttons open the section options through the action handler.
 */
package feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ads.SectionActionHandler
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.service.Section

class EndOfFeedHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_actions, parent, false)) {
    private val titleView = itemView.findViewById<TextView>(R.id.package_actions_footer_title)
    private val descriptionView = itemView.findViewById<TextView>(R.id.package_actions_footer_description)
    private val shareLargeButton = itemView.findViewById<IconButton>(R.id.package_actions_large_share_button)
    private val shareSmallButton = itemView.findViewById<IconButton>(R.id.package_actions_small_share_button)

    init {
        shareSmallButton.setOnClickListener {
            onSmallShareClicked(it)
        }
        shareLargeButton.setOnClickListener {
            onLargeShareClicked(it)
        }
    }

    /**
     * Every branch sets the visibility of all four views, so a reused holder never keeps the
     * layout from an earlier bind.
     */
    override fun bind(packageItem: PackageItem, section: Section) {
        val context = itemView.context
        // A community section takes this branch even when the item is an edition ActionsItem.
        if (section.isCommunity) {
            titleView.text = context.getString(R.string.community_section_footer_title)
            titleView.visibility = View.VISIBLE
            descriptionView.text = context.getString(R.string.community_section_footer_description)
            descriptionView.visibility = View.VISIBLE
            shareLargeButton.visibility = View.GONE
            shareSmallButton.visibility = View.VISIBLE
        } else if (packageItem is ActionsItem && packageItem.isEdition) {
            // Edition footers have no title, only the sub-heading text.
            titleView.visibility = View.GONE
            descriptionView.text = context.getString(R.string.edition_footer_sub_heading)
            descriptionView.visibility = View.VISIBLE
            shareLargeButton.visibility = View.GONE
            shareSmallButton.visibility = View.VISIBLE
        } else {
            shareLargeButton.visibility = View.VISIBLE
            shareSmallButton.visibility = View.GONE
            titleView.visibility = View.GONE
            descriptionView.visibility = View.GONE
        }
    }

    private fun onSmallShareClicked(view: View) {
        // Both buttons pass the same source tag, so the handler gets identical calls from either
        // one.
        actionHandler.showSectionOptions("layout_end_of_feed")
    }

    private fun onLargeShareClicked(view: View) {
        actionHandler.showSectionOptions("layout_end_of_feed")
    }
}
