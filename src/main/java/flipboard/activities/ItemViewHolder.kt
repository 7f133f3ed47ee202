/*
 * Sealed base for RecyclerView holders that bind a ListItem.
 */
package flipboard.activities

import android.view.View
import androidx.recyclerview.widget.RecyclerView

sealed class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(item: ListItem)
}
