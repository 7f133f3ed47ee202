package feed.packages

import flipboard.gui.section.item.ChildItemsAdapter
import flipboard.gui.section.item.ItemTile
import flipboard.gui.section.item.PageItemView
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * Shows one item of a carousel in its [tile]: the picture, the title (a section's own title for a
 * section link), under it who it is from (a section's description) and its text. A tap opens it
 * (a section link opens that section), from [parentSection], reported as opened from [navFrom].
 */
class ItemCarouselView(private val tile: ItemTile, private val parentSection: Section?, private val navFrom: String) {

    fun bind(item: FeedItem) {
        PageItemView.showImage(tile.imageView, item.availableImage)
        PageItemView.showText(tile.titleView, item.title ?: item.section?.title)
        if (item.isSection) {
            PageItemView.showText(tile.primarySubTitleView, item.section?.description)
            PageItemView.showText(tile.secondarySubTitleView, null)
        } else {
            PageItemView.showText(tile.primarySubTitleView, PageItemView.attributionOf(item))
            PageItemView.showText(tile.secondarySubTitleView, item.text)
        }
        tile.setOnClickListener { ChildItemsAdapter.openChild(tile, parentSection, item, navFrom) }
    }
}
