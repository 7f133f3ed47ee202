package flipboard.model

import flipboard.json.ImageLoader

/**
 * An ad served for a slot in a feed.
 */
class Ad : ImageLoader() {
    var metric_values: AdMetricValues? = null
    /** Index of the page of a paginated section that the ad goes on. */
    var page: Int = 0
    /** The item the ad shows; none for a "no-ad" answer. */
    var item: FeedItem? = null
    /**
     * How many feed entries the ad was placed after beyond its minimum; reported with its
     * impression.
     */
    var adDrift: Int = 0
}
