package feed.packages

import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageManager
import ui.ViewUtils

/**
 * The cover of a section's page in the home carousel ([CarouselCoverItem]): the section's name
 * (the parent's, for a subsection) over the picture of its item with the largest picture, and
 * that item's title; a tap opens the item, its button the section's actions.
 */
class HomeCarouselCoverViewHolder(
    parent: ViewGroup,
    private val parentSection: Section?,
    private val section: Section,
    private val actionHandler: SectionActionHandler,
) : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_home_carousel_cover, parent, false)) {

    private val imageView: FLMediaView = itemView.findViewById(R.id.home_carousel_cover_image)
    private val sectionTitleView: TextView = itemView.findViewById(R.id.home_carousel_cover_section_title)
    private val itemTitleView: TextView = itemView.findViewById(R.id.home_carousel_cover_item_title)
    private val sectionActionsButton: View = itemView.findViewById<View>(R.id.home_carousel_cover_section_actions).apply {
        setOnClickListener { actionHandler.showSectionMenu(it, "home_carousel") }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val cover = packageItem as CarouselCoverItem
        val lead = cover.carouselItems.firstOrNull()
        sectionTitleView.text = (parentSection ?: this.section).title
        ViewUtils.setTextOrGone(itemTitleView, lead?.title)
        val image = lead?.image
        if (image != null) {
            imageView.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(itemView.context).withValidImage(image).intoMediaView(imageView)
        } else {
            imageView.clear()
            imageView.visibility = View.GONE
        }
        // The section's actions, for the sections that have a menu (SectionActionHandler.showSectionMenu): a magazine's
        // settings, a board's actions, a topic's or followed feed's personalization, a dynamic feed's hiding.
        val main = parentSection ?: this.section
        sectionActionsButton.isVisible = main.isMagazine() || main.isEmptyBoard || main.isFollowedFeed || main.isSearchFeed || main.isTopic || main.meta.dynamicFeed
        itemView.setOnClickListener(lead?.let { info ->
            View.OnClickListener { actionHandler.handleItemClick(info.feedItem, itemView, "home_carousel") }
        })
    }
}
