/*
 * Adapts a list of FeedItem to carousel tiles: onCreateViewHolder builds the tile class chosen by
 * adapterTileType and wraps it with parentSection, and onBindViewHolder binds the item at each
 * position. FeedItem.diffUtilItemCallback drives list updates.
 */
package flipboard.gui.section.item

import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import flipboard.model.FeedItem
import flipboard.service.Section

class ItemAdapter(private val adapterTileType: AdapterTileType, private val parentSection: Section?) : ListAdapter<FeedItem, CarouselViewHolder>(FeedItem.diffUtilItemCallback) {
    override fun onBindViewHolder(holder: CarouselViewHolder, position: Int) {
        val carouselView = holder.getCarouselView()
        carouselView.bind(getItem(position))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselViewHolder {
        // viewType is ignored, so every holder from one adapter gets the same tile class.
        val carouselView = when (adapterTileType) {
            AdapterTileType.STANDARD_SQUARE -> StandardSquareTile(parent.context)
            AdapterTileType.TALL -> TallDiscoveryCarouselItemView(parent.context)
        }
        return CarouselViewHolder(carouselView, parentSection)
    }
}
