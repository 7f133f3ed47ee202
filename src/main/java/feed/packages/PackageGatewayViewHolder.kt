/*
 * Binds a single franchise gateway card: the package item must be a FranchiseSingleItem, whose
 * gateway topic item supplies the tile image, title, type label, description and author row. The
 * feed type first sets the tile's aspect ratio and then picks which of those views are shown.
 * Holders are reused, so each branch shows or hides its views, except for a null feed type, which
 * leaves them as the previous bind set them. A tile tap passes the item and this item view to the
 * section action handler.
 */
package feed.packages

import utils.StringFormat
import ads.SectionActionHandler
import ads.withTopicHeading
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.flipboard.data.models.ValidImage
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager
import com.flipboard.data.models.ValidItem
import com.flipboard.data.models.TopicItem
import ui.ViewUtils

class PackageGatewayViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler)
    : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_group_gateway_item_single, parent, false)) {

    private val tileImage = itemView.findViewById<FLMediaView>(R.id.package_franchise_single_gateway_item_tile_image)
    private val typeIndicatorImage = itemView.findViewById<ImageView>(R.id.package_franchise_carousel_item_type_indicator_image)
    private val headerText = itemView.findViewById<TextView>(R.id.package_franchise_single_gateway_item_header)
    private val typeText = itemView.findViewById<TextView>(R.id.package_franchise_carousel_item_type)
    private val titleText = itemView.findViewById<TextView>(R.id.package_franchise_single_gateway_item_title)
    private val descriptionText = itemView.findViewById<TextView>(R.id.package_franchise_single_gateway_item_description)
    private val authorDetailContainer = itemView.findViewById<LinearLayout>(R.id.package_franchise_single_gateway_item_author_detail_container)
    private val authorAvatar = itemView.findViewById<FLMediaView>(R.id.package_franchise_carousel_item_author_avatar)
    private val authorByline =  itemView.findViewById<TextView>(R.id.package_franchise_carousel_item_author_byline)

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException if a different package item type is routed to this holder.
        val singleFranchiseItem: FranchiseSingleItem = packageItem as FranchiseSingleItem

        val gatewayItem = singleFranchiseItem.gatewayItem

        if (gatewayItem !is TopicItem<*>) return
        val context = itemView.context

        ImageManager.newRequestBuilder(context)
                .withValidImage(gatewayItem.image)
                .intoMediaView(tileImage)

        // The listener captures this bind's item and replaces the one from any earlier bind.
        tileImage.setOnClickListener { onTileClicked(gatewayItem) }

        ViewUtils.setTextOrGone(headerText, singleFranchiseItem.franchiseTitle)

        // The legacy item is cast to FeedItem for its description, and the cast throws if the item
        // holds another type.
        val description = (gatewayItem.legacyItem as FeedItem).description
        val image = gatewayItem.avatarImage

        applyTileAspectRatio(gatewayItem.feedType)

        when (gatewayItem.feedType) {
            // A null feed type changes none of the type-specific views.
            null -> {}

            "magazine" -> {
                // Magazines show the type icon and the author row, labelled with the magazine type
                // string.
                typeIndicatorImage.visibility = View.VISIBLE
                authorDetailContainer.visibility = View.VISIBLE
                ViewUtils.setTextOrGone(titleText, gatewayItem.title)
                ViewUtils.setTextOrGone(typeText, context.getString(R.string.section_gateway_type_magazine))
                ViewUtils.setTextOrGone(descriptionText, description)
                bindAuthorAvatar(image, context)
                // With an author, the byline is the formatted magazine byline; with no author, the
                // whole author row, avatar included, is hidden.
                gatewayItem.author?.let { author ->
                    ViewUtils.setTextOrGone(authorByline, StringFormat.format(itemView.context.getString(R.string.toc_magazine_byline), author))
                } ?: run { authorDetailContainer.visibility = View.GONE }
            }

            "profile" -> {
                // Profiles drop the icon and the description, and the byline slot shows the item's
                // description instead.
                typeIndicatorImage.visibility = View.GONE
                authorDetailContainer.visibility = View.VISIBLE
                descriptionText.visibility = View.GONE
                ViewUtils.setTextOrGone(titleText, gatewayItem.title)
                ViewUtils.setTextOrGone(typeText, context.getText(R.string.section_gateway_type_profile))
                bindAuthorAvatar(image, context)
                ViewUtils.setTextOrGone(authorByline, (gatewayItem.legacyItem as FeedItem).description)
            }

            "bundle" -> {
                // Bundles match magazines but are labelled with the singular packages metric
                // string.
                typeIndicatorImage.visibility = View.VISIBLE
                authorDetailContainer.visibility = View.VISIBLE
                ViewUtils.setTextOrGone(titleText, gatewayItem.title)
                ViewUtils.setTextOrGone(typeText, context.getText(R.string.profile_metric_packages_singular))
                ViewUtils.setTextOrGone(descriptionText, description)
                bindAuthorAvatar(image, context)
                gatewayItem.author?.let { author ->
                    ViewUtils.setTextOrGone(authorByline, StringFormat.format(itemView.context.getString(R.string.toc_magazine_byline), author))
                } ?: run { authorDetailContainer.visibility = View.GONE }
            }

            "topic" -> {
                // Topics hide the icon, the author row and the description, and title the tile in
                // topic heading form.
                typeIndicatorImage.visibility = View.GONE
                authorDetailContainer.visibility = View.GONE
                descriptionText.visibility = View.GONE
                // The title is assigned directly, so a null title clears the text but leaves the
                // view visible.
                titleText.text = gatewayItem.title?.withTopicHeading()
                ViewUtils.setTextOrGone(typeText, context.getString(R.string.section_gateway_type_topic))
            }

            else -> {
                // Unknown types show only the title and the description.
                typeIndicatorImage.visibility = View.GONE
                authorDetailContainer.visibility = View.GONE
                typeText.visibility = View.GONE
                ViewUtils.setTextOrGone(titleText, gatewayItem.title)
                ViewUtils.setTextOrGone(descriptionText, description)
            }
        }
    }

    private fun onTileClicked(gatewayItem: ValidItem<FeedItem>) {
        // Passes the item, this holder's view and the fixed string "layout" to the handler.
        actionHandler.handleItemClick(gatewayItem, itemView, "layout")
    }

    private fun bindAuthorAvatar(avatarImage: ValidImage?, context: Context) {
        // A missing avatar hides the avatar view so that no image from an earlier bind stays on
        // screen.
        if (avatarImage != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context)
                    .withDefaultBorder()
                    .withValidImage(avatarImage)
                    .intoMediaView(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }
    }

    private fun applyTileAspectRatio(feedType: String?) {
        // For example, "magazine" gives a 4:5 tile and "topic" a square one; a null type keeps
        // whatever ratio the reused layout params already had.
        when (feedType) {
            null -> {}
            "topic", "profile" -> (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:1"
            else -> (tileImage.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "4:5"
        }
    }
}
