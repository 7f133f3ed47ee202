/*
 * Shows a group title and a view-all control that appears only when the bound item carries a
 * section link. Tapping the control forwards that link to the event listener.
 */
package app.tvhome

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.tvhome.HomeView.HomeEventListener
import flipboard.core.R

class GroupHeaderViewHolder(parent: ViewGroup, eventHandler: HomeEventListener) :
    HomeViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.flipboard_tv_home_group_header,
            parent,
            false
        )
    ) {

    private val titleView: TextView =
        itemView.findViewById(R.id.flipboard_tv_home_group_header_title)
    private val viewAllView: View =
        itemView.findViewById(R.id.flipboard_tv_home_group_header_view_all)

    init {
        viewAllView.setOnClickListener { onViewAllClicked(eventHandler, it) }
    }

    /**
     * Reads the item from the latest bind, so bind must run before any click. With no link,
     * nothing is sent.
     */
    private fun onViewAllClicked(eventHandler: HomeEventListener, view: View?) {
        groupHeaderItem.sectionLink?.apply {
            eventHandler.onSectionClick(this)
        }
    }

    private lateinit var groupHeaderItem: GroupHeaderItem

    override fun bind(item: HomeItem) {
        groupHeaderItem = item as GroupHeaderItem
        titleView.text = groupHeaderItem.title
        // Hiding the control with GONE also frees its space when the group has no link to open.
        viewAllView.visibility =
            if (groupHeaderItem.sectionLink != null) View.VISIBLE else View.GONE
    }

}
