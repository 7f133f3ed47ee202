package ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.AttributionBadgeView

/**
 * Holds the views of an inflated action list item.
 */
class ActionListItemHolder(parent: ViewGroup) {
    /**
     * Inflating with attachToRoot false applies the parent's layout params without adding the
     * view. The caller must add itemView to a parent.
     */
    val itemView: View = LayoutInflater.from(parent.context)
        .inflate(R.layout.action_list_item, parent, false)
    val titleView: TextView = itemView.findViewById(R.id.action_list_item_title)
    val descriptionView: TextView = itemView.findViewById(R.id.action_list_item_description)
    val iconView: ImageView = itemView.findViewById(R.id.action_list_item_icon)
    val badgeView: AttributionBadgeView = itemView.findViewById(R.id.action_list_item_badge)
    val selectedIconView: View = itemView.findViewById(R.id.action_list_item_selected_icon)
}
