/*
 * Builds an image package item from a feed image model. The default parameters pick the image and
 * resolve a display size, and that size is used twice: it sets the view type and it marks the item
 * as full page. Description, link, label and attribution are copied out for the view holder.
 */
package feed.packages

import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import com.flipboard.data.models.ImageItem as ImageItemModel
import com.flipboard.data.models.ValidItem.ItemSize

internal class ImageItem(
	item: ImageItemModel<FeedItem>,
	size: ItemSize,
	isInGroup: Boolean,
	parentWidth: Int,
	parentHeight: Int,
	val image: ValidImage = item.image,
	resolvedSize: ItemSize = resolveItemSize(item, image, size, parentWidth, parentHeight)
) : GatewayItem<ImageItemModel<FeedItem>>(
	viewTypeFor(resolvedSize),
	item,
	isInGroup,
	resolvedSize == ItemSize.FullPage
) {

	companion object SizeMapper {
		/**
		 * Any size other than the four named ones throws, so an unresolved size fails here instead
		 * of getting a default view type.
		 */
		fun viewTypeFor(size: ItemSize)
			= when (size) {
			ItemSize.Small, ItemSize.Medium, ItemSize.Large -> ViewType.ITEM_IMAGE
			ItemSize.FullPage -> ViewType.ITEM_IMAGE_FULL_PAGE
			else -> throw IllegalStateException("Undefined size not handled!")
		}
	}

	val description = item.description
	val link = item.link
	val label = item.label
	val attribution = item.attribution
}
