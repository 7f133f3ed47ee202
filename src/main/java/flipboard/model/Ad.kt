package flipboard.model

import flipboard.json.ImageLoader

/**
 * An ad served for a slot in a feed.
 */
class Ad : ImageLoader() {
    var metric_values: AdMetricValues? = null
}
