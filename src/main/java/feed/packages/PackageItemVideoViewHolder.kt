/*
 * Shows a video package item in a small or medium layout, which create picks from the view type.
 * The constructor wires the views and three helpers once: the share bar, the section metadata
 * binder and the playback bar. bind casts the item to VideoPackageItem and stores it for the click
 * handlers. It then fills each helper and view. The media group and avatar get their visibility
 * and the byline drawable gets its state again on each bind. Taps on the item, the avatar and
 * byline links go to the SectionActionHandler.
 */
package feed.packages

import ads.BylineFormatter
import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes
import com.flipboard.data.models.ValidSectionLink
import com.flipboard.data.models.ItemWithFlag
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLMediaViewGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import time.TimeUtils
import ui.ViewUtils

/**
 * A [PackageItemViewHolder] that shows a video package item.
 */
class PackageItemVideoViewHolder private constructor(
  section: Section,
  itemView: View,
  private val actionHandler: SectionActionHandler
) :
  PackageItemViewHolder(itemView) {

  /**
   * Assigned in bind and read by the click handlers, so bind must run before any click is handled
   * or the lateinit access throws.
   */
  private lateinit var videoItem: VideoPackageItem

  /** Media view for the video's images. */
  private val mediaGroup =
    itemView.findViewById<FLMediaViewGroup>(R.id.package_item_video_media)

  /** The title of the video. */
  private val titleView =
    itemView.findViewById<TextView>(R.id.package_item_video_title)

  /** The author avatar or publisher logo. */
  private val avatarView =
    itemView.findViewById<FLMediaView>(R.id.package_item_video_publisher_avatar)

  /** The byline. */
  private val publisherNameView =
    itemView.findViewById<TextView>(R.id.package_item_video_publisher_name)

  /** The timestamp */
  private val timestampView =
    itemView.findViewById<TextView>(R.id.package_item_video_timestamp)

  private val sharePanel = PackageActionBar(
    itemView,
    actionHandler,
    false,
    false
  )

  /**
   * Metadata is bound against the section given at construction, not the one passed to bind.
   */
  private val metadataBinder = SectionItemBinder(
    section,
    itemView,
    actionHandler,
    false,
    true
  )

  private val bottomBar = PackagePlaybackViewHolder(itemView, actionHandler)

  init {
    itemView.setOnClickListener { onItemClick(itemView) }
    avatarView.setOnClickListener { onAvatarClick() }
  }

  override fun bind(packageItem: PackageItem, section: Section) {
    // Throws ClassCastException if any other PackageItem subtype is passed, so only
    // VideoPackageItem may reach this holder.
    videoItem = packageItem as VideoPackageItem

    // Share panel.
    sharePanel.bindPackageItem(videoItem)

    // Bound before the avatar decision below, which asks this binder isAuthorShown().
    metadataBinder.bind(videoItem.item.legacyItem, videoItem.isInGroup)
    bottomBar.bind(videoItem.item)

    val context = itemView.context

    // Image media.
    val imageItems = videoItem.images?.map { FLMediaViewGroup.Media.Item(it) }
    // A null or empty image list hides the media group and unbinds the playback bar that was just
    // bound above.
    if (imageItems?.isNotEmpty() == true) {
      mediaGroup.visibility = View.VISIBLE
      mediaGroup.setMedia(imageItems, null, null)
    } else {
      mediaGroup.visibility = View.GONE
      bottomBar.unbind()
    }

    // Caption.
    titleView.text = videoItem.caption

    // Avatar image.
    val iconImage = videoItem.sectionLink?.image
    // The avatar shows only when the section link has an image and the metadata binder is not
    // already showing the author.
    if (iconImage != null && !metadataBinder.isAuthorShown()) {
      avatarView.visibility = View.VISIBLE
      ImageManager.newRequestBuilder(context)
        .placeholderRes(R.drawable.avatar_default)
        .withDefaultBorder()
        .withValidImage(iconImage)
        .intoMediaView(avatarView)
    } else {
      avatarView.visibility = View.GONE
    }

    // Author and publisher name.
    publisherNameView.text = BylineFormatter.buildAttribution(
      context,
      videoItem.sectionLink,
      videoItem.displayName,
      videoItem.item.legacyItem.itemPrice,
      ViewUtils.getThemeColor(context, R.attr.textPrimary),
      FlipboardManager.getInstance().normalTypeface,
      videoItem.item is ItemWithFlag<*>,
      videoItem.item.authorName,
      onClickLink = { onSectionLinkClick(it) }
    )
    // The start drawable is the red bolt for high-quality items; 0 clears it so a reused row does
    // not keep an earlier bolt.
    publisherNameView.setCompoundDrawablesWithIntrinsicBounds(
      if (videoItem.isHighQuality) R.drawable.ic_redbolt else 0,
      0,
      0,
      0
    )

    // Timestamp.
    timestampView.text = videoItem.item.publishedAt?.let {
      // A null publishedAt sets the timestamp text to null, leaving it blank.
      TimeUtils.formatTimestamp(
        it,
        itemView.context,
        useFullMonthText = false
      )
    }
  }

  private fun onItemClick(itemView: View) {
    actionHandler.handleItemClick(videoItem.item, itemView, "layout")
  }

  private fun onAvatarClick() {
    // Does nothing when the item has no section link.
    videoItem.sectionLink?.let { actionHandler.openSectionLink(it) }
  }

  private fun onSectionLinkClick(sectionLink: ValidSectionLink) {
    actionHandler.openSectionLink(sectionLink)
  }

  companion object {
    fun create(
      section: Section,
      viewType: ViewType,
      parent: ViewGroup,
      actionHandler: SectionActionHandler
    ): PackageItemVideoViewHolder {
      // Only ITEM_VIDEO_SMALL and ITEM_VIDEO_MEDIUM are accepted; any other type throws
      // IllegalArgumentException naming this class.
      @LayoutRes val layoutId: Int = when (viewType) {
        ViewType.ITEM_VIDEO_SMALL -> R.layout.package_item_video_small
        ViewType.ITEM_VIDEO_MEDIUM -> R.layout.package_item_video_medium
        else -> throw IllegalArgumentException(
          "View type ($viewType) is not supported by ${PackageItemVideoViewHolder::class.java.simpleName}!")
      }

      // Inflated without attaching to parent; the parent is passed only for layout params.
      val itemView =
        LayoutInflater.from(parent.context).inflate(layoutId, parent, false)

      return PackageItemVideoViewHolder(section, itemView, actionHandler)
    }
  }
}
