/*
 * Base holder that the adapter rebinds to any home row it shows.
 */
package app.tvhome

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class HomeViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    abstract fun bind(item: HomeItem)
}
