/*
 * Inflates the package_divider layout as a view holder; binding does nothing because the divider
 * shows no item data.
 */
package feed.packages

import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.core.R
import flipboard.service.Section

class PackageDividerViewHolder(parent: ViewGroup) : PackageItemViewHolder(
    LayoutInflater.from(parent.context).inflate(R.layout.package_divider, parent, false)
) {
    override fun bind(packageItem: PackageItem, section: Section) {}
}
