/*
 * Inflates the condensed package header layout and fills it from a CondensedFeedHeaderItem: title,
 * a subtitle with links, an optional avatar, the author name with a verified mark, and a follow
 * button. Taps on the author row and on subtitle links go to the SectionActionHandler. The
 * author-row listener reads the lateinit packageHeader, so bind must run before that row can be
 * tapped.
 */
package feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import ads.SectionActionHandler
import ads.linkifyText
import ui.ViewUtils
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

class PackageHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActionHandler
) : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.package_header_condensed, parent, false)) {

    private lateinit var packageHeader: CondensedFeedHeaderItem

    private val titleView: TextView = itemView.findViewById(R.id.package_header_condensed_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.package_header_condensed_description)
    private val authorView: TextView = itemView.findViewById(R.id.package_header_condensed_author)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.package_header_condensed_avatar)
    private val followButton: FollowButton = itemView.findViewById(R.id.package_header_condensed_follow_button)
    private val authorContainer: LinearLayout = itemView.findViewById(R.id.package_header_condensed_author_container)

    init {
        // Set once for the holder's lifetime, it reads packageHeader at tap time, so it follows
        // the latest bind. It does nothing when the header has no author link.
        authorContainer.setOnClickListener {
            packageHeader.authorSectionLink?.let { sectionLink ->
                actionHandler.openSectionLink(sectionLink, "package_author")
            }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // The cast throws ClassCastException if this holder is bound to any other PackageItem
        // type.
        packageHeader = packageItem as CondensedFeedHeaderItem

        titleView.text = packageHeader.title

        // Links in the subtitle are drawn in brand red and open through the action handler;
        // displayName is null when there is no subtitle.
        val displayName = packageHeader.subtitle?.let {
            it.linkifyText(null, ViewUtils.getColor(itemView.context, R.color.brand_red)) { link ->
                actionHandler.openSectionLink(link)
            }
        }
        ViewUtils.setTextOrGone(descriptionView, displayName)

        packageHeader.avatarImage.let {
            if (it == null) {
                avatarView.visibility = View.GONE
            } else {
                avatarView.visibility = View.VISIBLE
                ImageManager.newRequestBuilder(itemView.context)
                    .withDefaultBorder()
                    .placeholderRes(R.drawable.avatar_default)
                    .withValidImage(it)
                    .intoMediaView(avatarView)
            }
        }

        // A resource id of 0 places no drawable, so only verified authors get the checkmark at the
        // end of the name.
        val authorDrawable = when {
            packageHeader.isVerified -> R.drawable.ic_verified_checkmark
            else -> 0
        }
        authorView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, authorDrawable, 0)
        authorView.text = packageHeader.authorSectionLink?.title

        val sectionLink = packageHeader.authorSectionLink
        // Null when the header has no author link, which also keeps the follow button hidden.
        val clickThroughSection = sectionLink?.let { FlipboardManager.instance.currentUser.sectionForLink(it) }

        // All three conditions must hold; otherwise the button is set to GONE, so a reused holder
        // does not keep a button from an earlier bind. The feed id comes from the section being
        // viewed, not the author's section.
        if (packageHeader.isShowAuthorFollowButton && clickThroughSection != null && !clickThroughSection.isFollowDisabled) {
            followButton.visibility = View.VISIBLE
            followButton.from = "package_author"
            followButton.section = clickThroughSection
            followButton.setFeedId(section.remoteId)
        } else {
            followButton.visibility = View.GONE
        }
    }
}
