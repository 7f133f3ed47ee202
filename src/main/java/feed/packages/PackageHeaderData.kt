package feed.packages

import com.flipboard.data.models.CoverItem
import com.flipboard.data.models.ValidImage
import com.flipboard.data.models.ValidSectionLink
import flipboard.model.FeedItem

/** A feed header built from the section's cover item; it spans no page and has no dividers. */
abstract class PackageHeaderData(
    viewType: ViewType,
    val headerItem: CoverItem<FeedItem>,
) : PackageItem(viewType, false, false, false), FeedHeaderMarker {
    val title: String? = headerItem.title
    /** The cover's description, shown under the title. */
    val subtitle: String? = headerItem.description
    val coverImage: ValidImage? = headerItem.image
    /** Who took the cover picture, when known. */
    val coverImageAttribution: String? = headerItem.image?.attribution
    /** The cover author's picture and the link to their section. */
    val avatarImage: ValidImage? = headerItem.avatar
    val authorSectionLink: ValidSectionLink? = headerItem.link
}
