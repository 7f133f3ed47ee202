/*
 * A package item for the community feed header, with all three flags false.
 */
package feed.packages

class FeedHeaderCommunityItem() :
  PackageItem(ViewType.FEED_HEADER_COMMUNITY, false, false, false), FeedHeaderMarker
