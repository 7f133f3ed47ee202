/*
 * RecyclerView holders for explore tabs. One wraps a TabContent's own view and the other holds a
 * list view found in its item view.
 */
package flipboard.gui

import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import flipboard.core.R

sealed class ExploreTabViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Holder containing a presenter's view.
     */
    class PresenterViewHolder(val presenter: TabContent) : ExploreTabViewHolder(presenter.view)

    /**
     * Holder containing a listView.
     */
    class ListViewHolder(itemView: View) : ExploreTabViewHolder(itemView) {
        /**
         * This throws if the item view lacks explore_tab_list_view.
         */
        val listView: ListView = itemView.findViewById<ListView>(R.id.explore_tab_list_view)!!
    }

    companion object
}
