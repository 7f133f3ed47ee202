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
    /** The service lists comments newest first. */
    @JvmField
    var newestCommentsFirst: Boolean = false
    /** A comment on the service's items starts with the item's title and link. */
    @JvmField
    var defaultShareTextEnabled: Boolean = false
    var supportsUnlike: Boolean = false

    /** The address of the service's badge picture, shown beside what comes from it. */
    var icon: String? = null

    @com.google.gson.annotations.SerializedName("pastTenseShareAlertTitle")
    private var shareAlertTitle: String? = null

    /** The message shown once a share (a boost) on the service went through, e.g. "Boosted"; null for none. */
    fun pastTenseShareAlertTitle(): String? = shareAlertTitle
}
