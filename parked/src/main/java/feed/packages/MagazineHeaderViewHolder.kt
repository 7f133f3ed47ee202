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
 * The header of a magazine's feed (FEED_HEADER_MAGAZINE): the cover picture, left out when the
 * factory suppresses it, the title (the section's own when the cover has none), the description
 * and the curator, whose line opens their profile.
 */
class MagazineHeaderViewHolder(parent: ViewGroup, private val actionHandler: SectionActionHandler) :
    PackageItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.feed_header_magazine, parent, false)) {

    private val imageView: FLMediaView = itemView.findViewById(R.id.feed_header_magazine_image)
    private val titleView: TextView = itemView.findViewById(R.id.feed_header_magazine_title)
    private val descriptionView: TextView = itemView.findViewById(R.id.feed_header_magazine_description)
    private val authorContainer: View = itemView.findViewById(R.id.feed_header_magazine_author_container)
    private val avatarView: FLMediaView = itemView.findViewById(R.id.feed_header_magazine_avatar)
    private val authorView: TextView = itemView.findViewById(R.id.feed_header_magazine_author)

    private lateinit var header: MagazineCoverPackageItem

    init {
        // Set once; it reads the header bound last.
        authorContainer.setOnClickListener {
            header.authorSectionLink?.let { actionHandler.openSectionLink(it, "magazine_header") }
        }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        header = packageItem as MagazineCoverPackageItem
        val context = itemView.context

        val coverImage = header.coverImage?.takeUnless { header.isCoverImageSuppressed() }
        if (coverImage == null) {
            imageView.visibility = View.GONE
        } else {
            imageView.visibility = View.VISIBLE
            ImageLoader.newRequestBuilder(context)
                .withValidImage(coverImage)
                .into(imageView)
        }

        titleView.text = header.title ?: section.title
        ViewUtils.setTextOrGone(descriptionView, header.subtitle)

        val authorName = header.headerItem.authorName
        if (authorName.isNullOrBlank()) {
            authorContainer.visibility = View.GONE
        } else {
            authorContainer.visibility = View.VISIBLE
            authorView.text = authorName
            val avatar = header.avatarImage
            avatarView.visibility = if (avatar == null) View.GONE else View.VISIBLE
            if (avatar != null) {
                ImageLoader.newRequestBuilder(context)
                    .circleCrop()
                    .placeholder(R.drawable.avatar_default)
                    .load(avatar)
                    .into(avatarView)
            }
        }
    }
}
