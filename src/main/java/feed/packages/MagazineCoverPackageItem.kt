/*
 * Package header data for a magazine cover, with a flag that tells the view whether to suppress
 * the cover image.
 */
package feed.packages

import com.flipboard.data.models.CoverItem
import flipboard.model.FeedItem

class MagazineCoverPackageItem(
    coverItem: CoverItem<FeedItem>,
    private val shouldSuppressMagazineSectionCoverImage: Boolean
) :
    PackageHeaderData(ViewType.FEED_HEADER_MAGAZINE, coverItem) {
    fun isCoverImageSuppressed(): Boolean {
        return shouldSuppressMagazineSectionCoverImage
    }
}
