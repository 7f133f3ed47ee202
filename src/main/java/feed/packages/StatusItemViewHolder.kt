/*
 * Binds a StatusItem into one of three status layouts, which Factory picks from its view type. The
 * constructor looks up the views and builds an action bar, a SectionItemBinder for the status, and
 * a playback presenter unless the layout is the section one. bind stores the item for the click
 * handlers and fills the number, the linkified text and the embedded preview. It also changes the
 * text's line limit depending on whether a preview is shown. Clicks on the row and on the embedded
 * area go to the action handler with "layout".
 */
package feed.packages

import ads.SectionActionHandler
import ads.linkifyText
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.data.models.ItemWithFlag
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager
import ui.ViewUtils

class StatusItemViewHolder private constructor(
    section: Section,
    itemView: View,
    private val actionHandler: SectionActionHandler,
    embeddedItemIsSection: Boolean) : PackageItemViewHolder(itemView) {

    private val textContainer: View = itemView.findViewById(R.id.package_item_status_text_container)
    private val numberView: TextView = itemView.findViewById(R.id.package_item_status_number)
    private val textView: TextView = itemView.findViewById(R.id.package_item_status_text)
    private val embeddedContainer: View = itemView.findViewById(R.id.package_item_status_embedded_container)
    private val embeddedTitle: TextView = itemView.findViewById(R.id.package_item_status_embedded_title)
    /**
     * Declared nullable and used only behind a null check, so layouts without an avatar still
     * bind.
     */
    private val embeddedAvatar: FLMediaView? = itemView.findViewById(R.id.package_item_status_embedded_avatar)
    private val embeddedPublisherName: TextView = itemView.findViewById(R.id.package_item_status_embedded_publisher_name)
    private val embeddedImage: FLMediaView = itemView.findViewById(R.id.package_item_status_embedded_image)
    /**
     * Falls back to the image view itself when the layout has no separate container, so the
     * visibility changes in bind still apply to a view.
     */
    private val embeddedImageContainer = itemView.findViewById<View>(R.id.package_item_status_embedded_image_container)
            ?: embeddedImage

    private val statusActions = PackageActionBar(itemView, actionHandler, true, false)
    private val contentPresenter = SectionItemBinder(section, itemView, actionHandler, false)

    /**
     * Absent for the section layout, so bind skips embedded playback there.
     */
    private val embeddedPresenter: PackagePlaybackViewHolder? =
            if (embeddedItemIsSection) null else PackagePlaybackViewHolder(itemView, actionHandler)

    /**
     * Assigned in bind and read by the click handlers, which therefore rely on bind having run
     * first.
     */
    private lateinit var statusItem: StatusItem

    init {
        itemView.setOnClickListener { onItemClick(itemView, it) }
        embeddedContainer.setOnClickListener { onEmbeddedClick(it) }
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        statusItem = packageItem as StatusItem
        statusActions.bindPackageItem(statusItem)

        val feedItem = statusItem.statusItem.legacyItem as FeedItem
        contentPresenter.bind(feedItem, statusItem.isExpandable)
        embeddedPresenter?.bind(statusItem.embeddedItem?.feedItem)

        ViewUtils.setTextOrGone(numberView, statusItem.numberLabel)

        with(itemView.context) {
            // Text that is entirely one web URL is dropped, which hides the text container. Text
            // that only contains a URL is kept, because matches() tests the whole string.
            val content = statusItem.statusText.takeUnless { Patterns.WEB_URL.matcher(it).matches() }
            val linkedText = content?.let {
                it.linkifyText(
                    links = statusItem.sectionLinks,
                    linkColor = ViewUtils.getColor(this, R.color.brand_red),
                    currentSectionRemoteId = section.remoteId) { onSectionLinkClick(it) }
            }
            textView.text = linkedText
            textContainer.visibility =
                    if (linkedText.isNullOrBlank()) View.GONE else View.VISIBLE

            statusItem.embeddedItem?.run {
                embeddedContainer.visibility = View.VISIBLE

                embeddedTitle.text = title
                // For ItemWithFlag feed items the label is the on_service string built from the
                // url (empty if null) and the youtube string, then trimmed. Other items show the
                // raw url.
                embeddedPublisherName.text = when (feedItem) {
                    is ItemWithFlag<*> -> {
                        getString(R.string.on_service, url ?: "", getString(R.string.youtube)).trim()
                    }
                    else -> url
                }
                image?.let {
                    embeddedImageContainer.visibility = View.VISIBLE
                    ImageManager.newRequestBuilder(this@with)
                        .withValidImage(it)
                        .intoMediaView(embeddedImage)
                } ?: run {
                    embeddedImageContainer.visibility = View.GONE
                }

                // Use previewImage image if it is available
                embeddedAvatar?.let {
                    previewImage?.let {
                        embeddedAvatar.visibility = View.VISIBLE
                        ImageManager.newRequestBuilder(this@with)
                            .withDefaultBorder()
                            .placeholderRes(R.drawable.avatar_default)
                            .withValidImage(it)
                            .intoMediaView(embeddedAvatar)
                    } ?: run {
                        embeddedAvatar.visibility = View.GONE
                    }
                }
                // Three lines leave room for the embedded preview. Ten lines apply when the text
                // stands alone.
                textView.maxLines = 3

            } ?: run {
                embeddedContainer.visibility = View.GONE
                textView.maxLines = 10
            }
        }
    }

    private fun onItemClick(view: View, biView: View) {
        actionHandler.handleItemClick(statusItem.statusItem, view, "layout")
    }

    private fun onEmbeddedClick(view: View) {
        // Does nothing when the status has no embedded item.
        statusItem.embeddedItem?.run {
            actionHandler.handleItemClick(feedItem, view, "layout")
        }
    }

    private fun onSectionLinkClick(sectionLink: ValidSectionLink) {
        actionHandler.openSectionLink(sectionLink)
    }

    companion object Factory {
        fun create(
            section: Section,
            viewType: ViewType,
            parent: ViewGroup,
            actionHandler: SectionActionHandler
        ): StatusItemViewHolder {

            // Section and small types have their own layouts. Every other type, including compose
            // and medium, uses the medium-or-large layout.
            val layoutId = when (viewType) {
                ViewType.ITEM_STATUS_SECTION -> R.layout.package_item_status_section
                ViewType.ITEM_STATUS_SMALL -> R.layout.package_item_status_small
                else -> R.layout.package_item_status_medium_or_large
            }

            return StatusItemViewHolder(
                section,
                LayoutInflater.from(parent.context).inflate(layoutId, parent, false),
                actionHandler,
                viewType == ViewType.ITEM_STATUS_SECTION)
        }
    }
}
