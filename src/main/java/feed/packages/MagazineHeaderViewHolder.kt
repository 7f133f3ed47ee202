/*
 * Binds a magazine feed's header row: the views are looked up once when the holder is made, and
 * each bind casts the package item to MagazineCoverPackageItem and fills them from its cover data,
 * falling back to the section for the title and author name. Each bind sets visibility, text and
 * click listeners afresh, so a recycled holder keeps nothing from its earlier item.
 */
package feed.packages

import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageManager
import ui.ViewUtils

/**
 * The header of a magazine's feed ([MagazineCoverPackageItem]): its cover picture (unless the
 * feed suppresses it), title and description, and its author, whose name opens their profile.
 */
class MagazineHeaderViewHolder(
    parent: ViewGroup,
    private val actionHandler: SectionActionHandler,
) : PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_magazine, parent, false)) {

    private val coverImage: FLMediaView = itemView.findViewById(R.id.feed_header_magazine_cover)
    private val titleView: TextView = itemView.findViewById(R.id.feed_header_magazine_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.feed_header_magazine_subtitle)
    private val authorAvatar: FLMediaView = itemView.findViewById(R.id.feed_header_magazine_author_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.feed_header_magazine_author)

    override fun bind(packageItem: PackageItem, section: Section) {
        // Any other PackageItem fails this cast with a ClassCastException, so only magazine header
        // items may be bound here.
        val header = packageItem as MagazineCoverPackageItem
        val context = itemView.context

        val cover = header.coverImage
        if (cover != null && !header.isCoverImageSuppressed()) {
            coverImage.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context).withValidImage(cover).intoMediaView(coverImage)
        } else {
            // Clearing drops any picture a recycled holder still shows before the view is hidden.
            coverImage.clear()
            coverImage.visibility = View.GONE
        }

        titleView.text = header.title ?: section.title
        ViewUtils.setTextOrGone(subtitleView, header.subtitle)

        val authorLink = header.authorSectionLink
        // The author link's title wins; without a link the section's author name shows, and with
        // neither the view is hidden.
        ViewUtils.setTextOrGone(authorView, authorLink?.title ?: section.authorName)
        val avatar = header.avatarImage
        if (avatar != null) {
            authorAvatar.visibility = View.VISIBLE
            ImageManager.newRequestBuilder(context)
                .placeholderRes(R.drawable.avatar_default)
                .withDefaultBorder()
                .withValidImage(avatar)
                .intoMediaView(authorAvatar)
        } else {
            authorAvatar.visibility = View.GONE
        }
        // Without an author link both listeners are set to null, replacing any listener left from
        // an earlier bind.
        val openAuthor = authorLink?.let { link -> View.OnClickListener { actionHandler.openSectionLink(link) } }
        authorView.setOnClickListener(openAuthor)
        authorAvatar.setOnClickListener(openAuthor)
    }
}
