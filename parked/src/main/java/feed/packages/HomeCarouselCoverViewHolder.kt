package feed.packages

import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageLoader
import ui.ViewUtils

/**
 * A section's cover in the home carousel (ITEM_HOME_CAROUSEL_COVER): the section's title over its
 * first items, the one with the largest picture shown large and the others' titles below it.
 * Tapping the picture or a title opens that item.
 */
class HomeCarouselCoverViewHolder(
    parent: ViewGroup,
    private val parentSection: Section?,
    private val feedSection: Section,
    private val actionHandler: SectionActionHandler,
) : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.home_carousel_cover, parent, false)) {

    private val sectionTitleView: TextView = itemView.findViewById(R.id.home_carousel_cover_section_title)
    private val imageView: FLMediaView = itemView.findViewById(R.id.home_carousel_cover_image)
    private val titleViews: List<TextView> = listOf(
        itemView.findViewById(R.id.home_carousel_cover_title_1),
        itemView.findViewById(R.id.home_carousel_cover_title_2),
        itemView.findViewById(R.id.home_carousel_cover_title_3),
    )

    override fun bind(packageItem: PackageItem, section: Section) {
        val cover = packageItem as CarouselCoverItem
        // A subsection's cover is titled with the section it belongs to.
        sectionTitleView.text = (parentSection ?: feedSection).title

        // carouselItems is ordered by picture area, largest first.
        val items = cover.carouselItems
        val lead = items.firstOrNull()
        val leadImage = lead?.image
        if (leadImage == null) {
            imageView.visibility = View.GONE
            imageView.setOnClickListener(null)
        } else {
            imageView.visibility = View.VISIBLE
            ImageLoader.newRequestBuilder(itemView.context)
                .withValidImage(leadImage)
                .into(imageView)
            imageView.setOnClickListener { actionHandler.handleItemClick(lead.feedItem, it, "home_carousel_cover") }
        }

        titleViews.forEachIndexed { index, titleView ->
            val info = items.getOrNull(index)
            ViewUtils.setTextOrGone(titleView, info?.subtitle)
            if (info == null) {
                titleView.setOnClickListener(null)
            } else {
                titleView.setOnClickListener { actionHandler.handleItemClick(info.feedItem, it, "home_carousel_cover") }
            }
        }
    }
}
