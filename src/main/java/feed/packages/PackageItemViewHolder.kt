/*
 * Base RecyclerView view holder for package rows; subclasses fill their view from a package item
 * and section in bind.
 */
package feed.packages

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import flipboard.service.Section

abstract class PackageItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(packageItem: PackageItem, section: Section)
}
