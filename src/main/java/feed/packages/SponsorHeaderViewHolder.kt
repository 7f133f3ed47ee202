/*
 * Binds a SponsorHeaderItem into a row with an icon and a name. When the item has an icon, it is
 * loaded through ImageManager with the default border. When it has none, the icon view is hidden.
 */
package feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageManager

class SponsorHeaderViewHolder(parent: ViewGroup) : PackageItemViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.package_sponsor_header, parent, false)) {

    private val iconView = itemView.findViewById<FLMediaView>(R.id.package_sponsor_header_icon)
    private val nameView = itemView.findViewById<TextView>(R.id.package_sponsor_header_name)

    override fun bind(packageItem: PackageItem, section: Section) {
        val viewItem = packageItem as SponsorHeaderItem
        // Runs before either branch so that a recycled holder starts each bind from the same
        // state, whatever the previous item showed.
        iconView.reset()
        viewItem.icon?.run {
            iconView.visibility = View.VISIBLE

            val context = itemView.context
            ImageManager.newRequestBuilder(context)
                    .withDefaultBorder()
                    .withValidImage(this)
                    .intoMediaView(iconView)
        } ?: run {
            iconView.visibility = View.GONE
        }

        nameView.text = viewItem.name
    }
}
