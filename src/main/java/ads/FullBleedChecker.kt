/*
 * Decides whether an item's image may fill its parent edge to edge. It rejects nsfw items and
 * missing or unsuitable images. It rejects images under 40% of the parent, so a 1000x2000 parent
 * needs at least 400x800. It then needs an aspect ratio within the AppSettings threshold of the
 * parent's.
 */
package ads

import com.flipboard.data.models.ValidImage
import flipboard.model.FeedItem
import flipboard.service.AppSettings
import com.flipboard.data.models.ValidItem
import kotlin.math.abs

object FullBleedChecker {
	fun isFullBleed(item: ValidItem<FeedItem>, image: ValidImage?, parentWidth: Int, parentHeight: Int): Boolean {
		return when {
			item.legacyItem.nsfw > 0 -> false
			image == null -> false
			!image.isSuitableForFullPage -> false
			// The image must be at least 40% of the parent in each dimension.
			image.originalWidth * 2.5f < parentWidth -> false
			image.originalHeight * 2.5f < parentHeight -> false
			else -> abs(image.aspectRatio - parentWidth.toFloat() / parentHeight) < AppSettings.current().imageMaxFullBleedRatioDifference
		}
	}
}
