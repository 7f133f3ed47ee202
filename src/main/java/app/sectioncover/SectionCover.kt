/*
 * A full-page cover view with two ways to fill it: bind from a feed item and its section, and
 * bindInvite from an invitation. Both share the same image, title and subtitle helpers. The view
 * keeps only the last item passed to bind, which getItem returns. It takes no top offset and
 * cannot be selected.
 */
package app.sectioncover

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.core.R
import flipboard.gui.section.item.StatusItemViewContract
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * The cover page of a section (its cover item): the section's image full page, its title and,
 * under it, who made it; or, for an invitation to contribute, the magazine's title and the
 * invitation.
 */
class SectionCover(context: Context) : FrameLayout(context), StatusItemViewContract {
    /**
     * Only bind sets this; bindInvite leaves it as it was, so getItem returns null until bind has
     * run.
     */
    private var feedItem: FeedItem? = null
    private val imageView: ImageView
    private val titleView: TextView
    private val subtitleView: TextView

    init {
        // The layout must contain the three ids looked up below; inflate attaches it to this
        // frame.
        inflate(context, R.layout.section_cover, this)
        imageView = findViewById(R.id.section_cover_image)
        titleView = findViewById(R.id.section_cover_title)
        subtitleView = findViewById(R.id.section_cover_subtitle)
    }

    override fun bind(parentSection: Section?, section: Section, item: FeedItem) {
        feedItem = item
        // The item's stripped title comes first; the section's title is used only when that is
        // null.
        titleView.text = item.strippedTitle ?: section.title
        showSubtitle(section.author)
        // An image on the item comes first; without one, the section's own image URL is tried.
        val image = item.availableImage
        if (image != null) {
            ImageManager.newRequestBuilder(context).withImage(image).intoImageView(imageView)
        } else {
            showSectionImage(section)
        }
    }

    /** Shows the invitation [invite] to contribute to [section] (a magazine). */
    fun bindInvite(section: Section, invite: Invite) {
        titleView.text = invite.title ?: section.title
        showSubtitle(context.getString(R.string.invite_to_contribute_message))
        showSectionImage(section)
    }

    private fun showSectionImage(section: Section) {
        val imageUrl = section.imageURL
        // With no URL the image view is not touched and keeps whatever it last showed.
        if (imageUrl != null) {
            ImageManager.newRequestBuilder(context).withImageUrl(imageUrl).intoImageView(imageView)
        }
    }

    private fun showSubtitle(text: String?) {
        subtitleView.text = text
        // A null or empty subtitle, such as a section with no author, collapses the view so it
        // takes no space.
        subtitleView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    override fun setTopOffset(topOffset: Int): Boolean = false

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun isSelectable(): Boolean = false
}
