/*
 * Wraps an item tile as a RecyclerView holder and builds one ItemCarouselView around it, tagged
 * "discovery_module_carousel", which getCarouselView returns.
 */
package flipboard.gui.section.item

import androidx.recyclerview.widget.RecyclerView

import feed.packages.ItemCarouselView

import flipboard.service.Section

class CarouselViewHolder(tile: ItemTile, parentSection: Section?) : RecyclerView.ViewHolder(tile) {
    private val carouselView: ItemCarouselView = ItemCarouselView(tile, parentSection,"discovery_module_carousel")

    fun getCarouselView(): ItemCarouselView {
        return carouselView
    }

}
