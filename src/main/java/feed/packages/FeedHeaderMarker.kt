package feed.packages

/** Marks the entries that head a feed (cover, profile, topic, community, sponsor headers). */
interface FeedHeaderMarker
