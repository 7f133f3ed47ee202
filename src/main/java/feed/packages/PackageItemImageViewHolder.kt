/*
 * Shows an image package item, either regular or full page, with its image, title, subtitle,
 * action bar and section attribution. The factory picks the layout from the view type. The same
 * view type sets the full-page flag that goes to the action bar and the attribution binder. The
 * click listeners are set once in init, but they read the item that bind stores, so no click can
 * be handled before the first bind.
 */
package feed.packages

import ads.SectionActionHandler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import util.nullIfBlank
import flipboard.core.R
import flipboard.gui.FLMediaView
import flipboard.service.Section
import flipboard.util.ImageManager
import ui.ViewUtils.setTextOrGone

class PackageItemImageViewHolder private constructor(
	section: Section,
	itemView: View,
	isFullPage: Boolean,
	private val actionHandler: SectionActionHandler
): PackageItemViewHolder(itemView) {

	companion object Factory {
		fun create(
			section: Section,
			viewType: ViewType,
			parent: ViewGroup,
			actionHandler: SectionActionHandler
		): PackageItemImageViewHolder {
			// Only the two image view types have a layout here, and any other type throws.
			val layout = when (viewType) {
				ViewType.ITEM_IMAGE -> R.layout.package_item_image
				ViewType.ITEM_IMAGE_FULL_PAGE -> R.layout.package_item_image_full_page
				else -> throw IllegalArgumentException("View type ($viewType) is not supported by ${PackageItemImageViewHolder::class.java.simpleName}!")
			}
			return PackageItemImageViewHolder(
				section,
				LayoutInflater.from(parent.context).inflate(layout, parent, false),
				isFullPage = viewType == ViewType.ITEM_IMAGE_FULL_PAGE,
				actionHandler = actionHandler
			)
		}
	}

	private val imageView: FLMediaView = itemView.findViewById(R.id.package_item_image_image)
	private val titleView: TextView = itemView.findViewById(R.id.package_item_image_title)
	private val subtitleView: TextView = itemView.findViewById(R.id.package_item_image_subtitle)

	private val imageActions = PackageActionBar(
		itemView,
		actionHandler,
		true,
		isFullPage
	)
	private val itemAttribution = SectionItemBinder(section, itemView, actionHandler, isFullPage)

	private lateinit var imageItem: ImageItem

	init {
		itemView.setOnClickListener { actionHandler.handleItemClick(imageItem.item, itemView, "layout") }

		subtitleView.setOnClickListener {
			// If the item has no link, a subtitle click does nothing.
			val link = imageItem.link ?: return@setOnClickListener
			actionHandler.openSectionLink(link)
		}
	}

	override fun bind(packageItem: PackageItem, section: Section) {
		imageItem = packageItem as ImageItem

		imageActions.bindPackageItem(imageItem)

		val feedItem = imageItem.item.legacyItem
		itemAttribution.bind(feedItem, imageItem.isExpandable)

		// Holders are reused across items, so the view is cleared before each new image request.
		imageView.clear()
		ImageManager.newRequestBuilder(itemView.context)
			.withValidImage(imageItem.image)
			.intoMediaView(imageView)

		titleView.setTextOrGone(imageItem.description)

		// A null or blank label falls back to the attribution. For example, a label of "  " shows
		// the attribution instead.
		val subtitle = imageItem.label?.nullIfBlank() ?: imageItem.attribution
		subtitleView.setTextOrGone(subtitle)
	}
}
