/*
 * Stands in for an ad with an empty view sized to the ad view's measured size plus margins, and
 * exposes the ad's position.
 */
package feed.packages

import android.view.View
import android.view.ViewGroup
import flipboard.gui.AdItemViewBase
import flipboard.gui.ItemPosition
import flipboard.service.Section

class AdShadowViewHolder(parent: ViewGroup) : PackageItemViewHolder(View(parent.context)), ItemPosition {
    lateinit var item: AdShadowItem

    override fun bind(packageItem: PackageItem, section: Section) {
        item = packageItem as AdShadowItem
        // Requires the holder's view to be set; a null view throws here.
        itemView.layoutParams = item.adHolder.view!!.run {
            ViewGroup.LayoutParams(AdItemViewBase.getMeasuredWidthWithMargins(this), AdItemViewBase.getMeasuredHeightWithMargins(this))
        }
    }

    override val itemPosition: Int get() = item.adHolder.ad.position
}
