package flipboard.model

import flipboard.json.ImageLoader

/**
 * An ad served for a slot in a feed.
 */
class Ad : ImageLoader() {
    var metric_values: AdMetricValues? = null
    /** Index of the page of a paginated section that the ad goes on. */
    var page: Int = 0
}
