/*
 * Inflates the package header layout and binds a FeedHeaderItem to it: cover image with
 * attribution, title, avatar, author byline with verified mark, a follow button for the author's
 * section, a linkified subtitle and corner brackets. bind must run before any author click, since
 * the click handler reads the lateinit header that bind assigns. Taps on the author and on
 * subtitle links go to the SectionActionHandler. Most views get their visibility set in both
 * branches on every bind, so a recycled holder does not keep state from its last item.
 */
package feed.packages

import ads.SectionActionHandler
import ads.buildAuthorByline
import ads.linkifyText
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import flipboard.core.R
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import ui.ViewUtils

class PackageHeaderViewHolder2 constructor(
    parent: ViewGroup,
    private val actionHandler: SectionActionHandler
) : PackageItemViewHolder(
    LayoutInflater.from(parent.context).inflate(
        R.layout.package_header,
        parent,
        false
    )
), ActivePageRecyclerViewWrapper.VisibilityAware {
    private val imageContainer: View = itemView.findViewById(R.id.package_header_image_container)
    private val headerImage: FLMediaView = itemView.findViewById(R.id.package_header_image)
    private val imageAttribution: TextView = itemView.findViewById(R.id.package_header_image_attribution)
    private val titleView: TextView = itemView.findViewById(R.id.package_header_title)
    private val authorContainer: View = itemView.findViewById(R.id.package_header_author_container)
    private val avatarImage: FLMediaView = itemView.findViewById(R.id.package_header_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.package_header_author)
    private val timestampView: TextView = itemView.findViewById(R.id.package_header_timestamp)
    private val authorFollowButton: FollowButton =
        itemView.findViewById(R.id.package_header_author_follow_button)
    private val subtitleView: TextView = itemView.findViewById(R.id.package_header_subtitle)
    private val topLeftBracket: View =
        itemView.findViewById(R.id.package_header_corner_bracket_top_left)
    private val bottomRightBracket: View =
        itemView.findViewById(R.id.package_header_corner_bracket_bottom_right)

    /**
     * Set only by bind; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var packageHeader: FeedHeaderItem

    init {
        authorContainer.setOnClickListener(::onAuthorClicked)
    }

    /**
     * Does nothing when the header has no author section link; otherwise opens it with
     * "package_author" as the source.
     */
    private fun onAuthorClicked(view: View) {
        val link = packageHeader.authorSectionLink
        if (link != null) {
            actionHandler.openSectionLink(link, "package_author")
        }
    }

    private fun onSectionLinkClicked(sectionLink: ValidSectionLink) {
        actionHandler.openSectionLink(sectionLink)
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Throws ClassCastException if the item is any PackageItem other than a FeedHeaderItem.
        packageHeader = packageItem as FeedHeaderItem
        val context = itemView.context

        if (packageHeader.coverImage == null) {
            imageContainer.visibility = View.GONE
            imageAttribution.visibility = View.GONE
        } else {
            imageContainer.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context)
                .withValidImage(packageHeader.coverImage)
                .intoMediaView(headerImage)

            // Made visible first so that setTextOrGone decides the final state; the margin check
            // below reads that result.
            imageAttribution.visibility = View.VISIBLE
            ViewUtils.setTextOrGone(
                imageAttribution,
                packageHeader.coverImageAttribution?.let { context.getString(R.string.section_cover_photo_attribution_format, it) })
            (imageContainer.layoutParams as ViewGroup.MarginLayoutParams).let {
                // With attribution text under the image no extra gap is added; without it the
                // container gets spacing_16 below so the title is not flush against the image.
                it.bottomMargin = if (imageAttribution.visibility == View.VISIBLE) {
                    0
                } else {
                    context.getResources()
                        .getDimensionPixelSize(R.dimen.spacing_16)
                }
                // Assigning the params back is what makes the view apply the changed margin.
                imageContainer.setLayoutParams(it)
            }
        }

        titleView.text = packageHeader.title

        val tileImage = packageHeader.avatarImage
        if (tileImage == null) {
            avatarImage.visibility = View.GONE
        } else {
            avatarImage.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context)
                .withDefaultBorder()
                .placeholderRes(R.drawable.avatar_default)
                .withValidImage(tileImage)
                .intoMediaView(avatarImage)
        }

        // Throws ClassCastException if the header's legacy item is not a FeedItem.
        val feedItem = packageHeader.headerItem.legacyItem as FeedItem
        // A resource id of 0 means no drawable, so the end of the author line stays empty for
        // unverified authors.
        val verifiedDrawable = if (feedItem.verifiedType != null)
            R.drawable.ic_verified_checkmark
        else
            0
        authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, verifiedDrawable, 0)

        val authorColor = ViewUtils.getThemeColor(context, R.attr.textSecondaryOld)
        ViewUtils.setTextOrGone(
            authorView,
            feedItem.buildAuthorByline(
                context, authorColor, FlipboardManager.instance.mediumTypeface
            )
        )
        // The timestamp is never shown in this header.
        timestampView.visibility = View.GONE
        val authorSectionLink: FeedSectionLink? = feedItem.authorSectionLink
        // Null when the item has no author link or the current user has no section for it.
        val authorSection: Section? =
            authorSectionLink?.let { FlipboardManager.instance.getCurrentUser().getSectionForLink(it) }

        // Shown only when the header allows it, the author section resolves and the user does not
        // follow it yet; following it hides the button on the next bind.
        if (packageHeader.isShowAuthorFollowButton && authorSection != null && !authorSection.isFollowed) {
            // TODO figure out what to do if authorSection is null
            authorFollowButton.visibility = View.VISIBLE
            authorFollowButton.from = "package_author"
            authorFollowButton.section = authorSection
            // Uses the feed being viewed, not the author's section, as the feed id.
            authorFollowButton.setFeedId(section.remoteId)
        } else {
            authorFollowButton.visibility = View.GONE
        }

        val subtitle = packageHeader.subtitle
        ViewUtils.setTextOrGone(
            subtitleView, subtitle?.let {
                // Links are drawn in brand red, and a tap on one goes to onSectionLinkClicked,
                // which opens the linked section.
                it.linkifyText(
                    null,
                    linkColor = ViewUtils.getColor(context, R.color.brand_red),
                    onClickLink = ::onSectionLinkClicked
                )
            })

        // Both brackets follow the same flag, so they show or hide together.
        val showTopLeftBracket = !packageHeader.isHideBrackets
        topLeftBracket.visibility = if (showTopLeftBracket) View.VISIBLE else View.GONE
        bottomRightBracket.visibility = if (showTopLeftBracket) View.VISIBLE else View.GONE
    }
}
