package feed.packages

/**
 * Marker [PackageItem] for the feed header profile row. Implements [FeedHeaderMarker].
 */
class FeedHeaderProfileItem : PackageItem(ViewType.FEED_HEADER_PROFILE, false, false, false), FeedHeaderMarker
