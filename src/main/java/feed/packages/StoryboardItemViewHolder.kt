/*
 * Inflates a storyboard tile and fills it from either a StoryboardPackageItem or a
 * StoryboardAdPackageItem: image, title, description, author avatar and name, an optional sponsor
 * header, and text and background colors taken from the section tile image. bind stores the
 * current FeedItem and group flag in fields. The click listeners in the companion object read
 * those fields later, so every click follows the most recent bind. All clicks go to the shared
 * SectionActionHandler. PackageActionBar and SectionItemBinder are handed the same FeedItem on
 * every bind.
 */
package feed.packages

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import ads.AuthorLinkMapper
import ads.SectionActionHandler
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.toValidItem
import flipboard.service.Section
import flipboard.util.ImageManager
import utils.StringUtils
import ui.ViewUtils

/**
 * The parent supplies only the context and layout params, because the layout is inflated with
 * attachToRoot false.
 */
class StoryboardItemViewHolder(parent: ViewGroup, section: Section, private val actionHandler: SectionActionHandler) :
    PackageItemViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.package_storyboard_item, parent, false)
    ) {

    private val imageView = itemView.findViewById<FLMediaView>(R.id.package_storyboard_item_image)
    private val titleView = itemView.findViewById<TextView>(R.id.package_storyboard_item_title)
    private val descriptionView =
        itemView.findViewById<TextView>(R.id.package_storyboard_item_description)

    private val sponsorHeader = itemView.findViewById<View>(R.id.package_storyboard_item_sponsor_header)
    /**
     * These lookups search only inside sponsorHeader, so their IDs need to be unique within that
     * header alone.
     */
    private val sponsorBrandName = sponsorHeader.findViewById<TextView>(R.id.sponsored_gateway_header_brand_name)
    private val sponsorImage = sponsorHeader.findViewById<ImageView>(R.id.sponsored_gateway_header_image)
    private val sponsorPresentedBy =
        sponsorHeader.findViewById<TextView>(R.id.sponsored_gateway_header_presented_by)
    private val sponsorOpenView = sponsorHeader.findViewById<View>(R.id.sponsored_gateway_open_sponsor_view)

    private val typeIndicatorContainer =
        itemView.findViewById<View>(R.id.package_storyboard_item_type_indicator_container)
    private val typeIndicatorText =
        typeIndicatorContainer.findViewById<TextView>(R.id.package_franchise_carousel_item_type)

    private val publisherDetailContainer =
        itemView.findViewById<View>(R.id.package_storyboard_item_publisher_detail_container)
    private val publisherAvatar =
        publisherDetailContainer.findViewById<FLMediaView>(R.id.storyboard_item_publisher_avatar)
    private val curatedByView =
        publisherDetailContainer.findViewById<TextView>(R.id.storyboard_item_curated_by)
    private val curatorNameView =
        publisherDetailContainer.findViewById<TextView>(R.id.storyboard_item_curator_name)

    private val contentBackground =
        itemView.findViewById<View>(R.id.package_storyboard_item_content_background)

    private val sponsorBinder = PackageActionBar(
        itemView,
        actionHandler,
        true,
        true
    )

    private val sectionBinder = SectionItemBinder(
        section,
        itemView,
        actionHandler,
        true,
        true
    )

    /**
     * Set on every bind and read by openItem when the tile is clicked. It is lateinit, so a click
     * before the first bind throws UninitializedPropertyAccessException.
     */
    private lateinit var contentItem: FeedItem
    /**
     * Ad items reset this to false, so a recycled holder never keeps the group flag of a previous
     * StoryboardPackageItem.
     */
    private var isInGroup = false

    init {
        // Registered once per holder. It reads contentItem and isInGroup at click time rather than
        // at registration time.
        itemView.setOnClickListener { openItem(it, this) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        val context = itemView.context
        // contentImage is the tile image of the wrapper's section. Any PackageItem type other than
        // the two storyboard types throws IllegalStateException.
        val contentImage = when (packageItem) {
            is StoryboardPackageItem -> {
                contentItem = packageItem.contentItem
                isInGroup = packageItem.isInGroup
                packageItem.tileImage
            }
            is StoryboardAdPackageItem -> {
                contentItem = packageItem.item
                isInGroup = false
                packageItem.tileImage
            }
            else -> throw IllegalStateException("Invalid package type passed to StoryboardSectionItemViewHolder")
        }

        // This uses contentItem's own section tile image. That can differ from contentImage when
        // the package item resolved contentItem through refersTo.
        bindTileColors(contentItem, context)

        titleView.text = contentItem.title
        val captionText = contentItem.captionText
        // The description appears only when the caption is null or blank. A non-blank caption
        // hides the description, and the caption itself is not shown here.
        if (captionText == null || StringUtils.isBlank(captionText)) {
            ViewUtils.setTextOrGone(descriptionView, contentItem.description)
        } else {
            descriptionView.visibility = View.GONE
        }

        bindAuthorAvatar(contentItem, context)
        bindAuthorName(contentItem)

        sponsorBinder.bindItem(contentItem)

        // The type label is always the singular packages string, whatever the item is.
        ViewUtils.setTextOrGone(typeIndicatorText, context.getText(R.string.profile_metric_packages_singular))

        // The link is recomputed on every bind and captured in a fresh listener. When the link is
        // null, the click does nothing.
        val link = AuthorLinkMapper.toAuthorSectionLink(contentItem)
        publisherDetailContainer.setOnClickListener { openSectionLink(link, it, this) }

        if (contentItem.isSponsoredByBrand) {
            ViewUtils.setTextOrGone(sponsorBrandName, contentItem.sponsoredBy)
            ViewUtils.setTextOrGone(sponsorPresentedBy, context.getText(R.string.presented_by))
            bindSponsorLogo(contentImage, contentItem)

            val sponsorUrl = contentItem.sponsorUrl
            // A non-blank URL shows the open affordance and makes the header clickable. Otherwise
            // the listener is removed, and clickable is then cleared explicitly, because
            // View.setOnClickListener, even with null, sets the view clickable.
            if (sponsorUrl != null && !StringUtils.isBlank(sponsorUrl)) {
                sponsorOpenView.visibility = View.VISIBLE
                sponsorHeader.setOnClickListener { openSponsorUrl(sponsorUrl, it, this) }
            } else {
                sponsorOpenView.visibility = View.GONE
                sponsorHeader.setOnClickListener(null)
                sponsorHeader.isClickable = false
            }
            sponsorHeader.visibility = View.VISIBLE

            // The second argument tells the section binder whether the item is brand-sponsored:
            // true here, false in the else branch.
            sectionBinder.bind(contentItem, true)
        } else {
            sponsorHeader.visibility = View.GONE
            sectionBinder.bind(contentItem, false)
        }
    }

    private fun bindSponsorLogo(contentImage: Image?, contentItem: FeedItem) {
        val context = itemView.context
        // The light-mode logo is used only when there is no tile image and the theme is not dark.
        // For example, a tile image in a light theme still gets the dark-mode logo.
        val logoImage = if (contentImage == null && !ViewUtils.isDarkMode(context)) {
            contentItem.sponsoredItemLogoImageUrlLightMode?.toString()
        } else {
            contentItem.sponsoredItemLogoImageUrlDarkMode?.toString()
        }
        // A missing logo hides the view, so a recycled holder never shows the previous item's
        // logo.
        if (logoImage != null) {
            sponsorImage.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context)
                .withImageUrl(logoImage)
                .intoImageView(sponsorImage)
        } else {
            sponsorImage.visibility = View.GONE
        }
    }

    private fun bindAuthorAvatar(contentItem: FeedItem, context: Context) {
        val authorImage = contentItem.authorImage

        // Without an author image the avatar is hidden. If the author name is blank,
        // bindAuthorName later hides the whole container anyway.
        if (authorImage == null) {
            publisherAvatar.visibility = View.GONE
        } else {
            publisherAvatar.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context)
                .placeholderRes(R.drawable.avatar_default)
                .withDefaultBorder()
                .withImage(authorImage)
                .intoMediaView(publisherAvatar)
        }
    }

    private fun bindAuthorName(contentItem: FeedItem) {
        val authorName = contentItem.authorDisplayName
        // A null or blank name hides the entire publisher row, including an avatar that
        // bindAuthorAvatar just made visible.
        if (authorName == null || StringUtils.isBlank(authorName)) {
            publisherDetailContainer.visibility = View.GONE
        } else {
            publisherDetailContainer.visibility = View.VISIBLE
            // A drawable resource of 0 removes any end drawable, so a recycled view drops a
            // checkmark left over from an unverified author.
            val drawableRes = if (contentItem.verifiedType != null)
                R.drawable.ic_verified_checkmark
            else
                0
            curatorNameView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, drawableRes, 0)
            ViewUtils.setTextOrGone(curatorNameView, authorName)
        }
    }

    private fun bindTileColors(contentItem: FeedItem, context: Context) {
        val contentImage = contentItem.section?.tileImage
        if (contentImage != null) {
            ImageManager.newRequestBuilder(context)
                .withImage(contentImage)
                .intoMediaView(imageView)
        } else {
            // Clearing keeps a recycled holder from showing the previous tile's image.
            imageView.clear()
        }

        // the tile's background color hint is ignored when the item prefers a neutral background;
        // without it the theme colors are used, otherwise text and button tint are white
        val imageBackgroundColor = contentImage
            ?.let { contentImage.backgroundColorHint }
            ?.takeIf { contentItem.getItemRenderHints()?.prefersNeutralBackgroundColor != true }
        // Example: a hint present without the neutral preference gives white text. A missing hint,
        // or one ignored for the neutral preference, gives the theme's textPrimary.
        val textColor = if (imageBackgroundColor == null)
            ViewUtils.getThemeColor(context, R.attr.textPrimary)
        else
            Color.WHITE

        curatedByView.setTextColor(textColor)
        sponsorPresentedBy.setTextColor(textColor)
        curatorNameView.setTextColor(textColor)
        descriptionView.setTextColor(textColor)
        sponsorBrandName.setTextColor(textColor)

        // The open-sponsor button follows the same rule: white tint with a usable hint, otherwise
        // the theme's buttonDefault.
        sponsorOpenView.setBackgroundTintList(
            ColorStateList.valueOf(if (imageBackgroundColor == null)
                ViewUtils.getThemeColor(context, R.attr.buttonDefault)
            else
                Color.WHITE)
        )

        // The content area and the sponsor header always get the same color: the hint, or the
        // theme's backgroundDefault.
        contentBackground.setBackgroundColor(imageBackgroundColor
            ?: ViewUtils.getThemeColor(context, R.attr.backgroundDefault))

        sponsorHeader.setBackgroundColor(imageBackgroundColor
            ?: ViewUtils.getThemeColor(context, R.attr.backgroundDefault))
    }

    companion object {
        private fun openItem(view: View, holder: StoryboardItemViewHolder) {
            val item = holder.contentItem
            // toValidItem can return null, and the click is then ignored.
            val validItem = item.toValidItem(holder.isInGroup)
            if (validItem != null) {
                holder.actionHandler.handleItemClick(validItem, holder.itemView, "layout")
            }
        }

        private fun openSectionLink(sectionLink: ValidSectionLink?, view: View, holder: StoryboardItemViewHolder) {
            if (sectionLink != null) {
                holder.actionHandler.openSectionLink(sectionLink, "sectionLink")
            }
        }

        /**
         * The URL was checked as non-blank when this listener was attached in bind.
         */
        private fun openSponsorUrl(sponsorUrl: String, view: View, holder: StoryboardItemViewHolder) {
            holder.actionHandler.openUrl(sponsorUrl)
        }
    }
}
