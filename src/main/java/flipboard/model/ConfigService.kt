package flipboard.model

import flipboard.json.ImageLoader

/**
 * A service (e.g. "flipboard", "twitter") as the server's configuration describes it.
 */
class ConfigService : ImageLoader() {
    /** The service's id, e.g. "twitter" or "flipboard". */
    @JvmField
    var id: String? = null
    var supportsLike: Boolean = false
    var supportsUnlike: Boolean = false
}
