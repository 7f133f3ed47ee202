package feed.packages

import com.flipboard.data.models.CoverItem
import flipboard.model.FeedItem

/** A feed header built from the section's cover item; it spans no page and has no dividers. */
abstract class PackageHeaderData(
    viewType: ViewType,
    val headerItem: CoverItem<FeedItem>,
) : PackageItem(viewType, false, false, false), FeedHeaderMarker
