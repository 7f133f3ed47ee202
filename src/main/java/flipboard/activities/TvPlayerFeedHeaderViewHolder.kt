/*
 * A row holder that inflates the TV player feed header layout and shows a header item's title.
 */
package flipboard.activities

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import ui.ViewUtils.setText
import flipboard.core.R

class TvPlayerFeedHeaderViewHolder(parent: ViewGroup) :
    ItemViewHolder(
        LayoutInflater.from(parent.context).inflate(
            R.layout.tv_player_feed_header,
            parent,
            false
        )
    ) {

    private val titleView = itemView.findViewById<TextView>(R.id.tv_player_feed_header_title)

    /**
     * Casts to HeaderItem, so passing any other ListItem throws ClassCastException.
     */
    override fun bind(listItem: ListItem) {
        setText(titleView, (listItem as HeaderItem).title)
    }
}
