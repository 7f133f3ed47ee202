package flipboard.model

import flipboard.json.ImageLoader

/**
 * A response of the ad server: the ads it answers a query with (none: no fill).
 */
class FlintObject : ImageLoader() {
    var success: Boolean = false
    var ads: List<Ad>? = null
}
