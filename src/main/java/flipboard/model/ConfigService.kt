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

    /** The service's name as shown to the user, e.g. "Twitter". */
    var name: String? = null

    /**
     * How the user signs in to the service: "native" for the app's own user-name and password
     * form; otherwise the service's login page in a web view.
     */
    var authenticationMode: String? = null

    /** The native form's server endpoint (a path of the content server); null for the generic service login. */
    var authenticationEndPoint: String? = null

    /** The field name the native form sends the user name or email under; null means "username". */
    var authenticationUserNameKey: String? = null

    /** The size (dp) of the login page's window on a tablet, upright and sideways; 0 for wrap content. */
    var loginPageTabletPortraitWidth: Int = 0
    var loginPageTabletPortraitHeight: Int = 0
    var loginPageTabletLandscapeWidth: Int = 0
    var loginPageTabletLandscapeHeight: Int = 0

    /** The address of the service's badge picture, shown beside what comes from it. */
    var icon: String? = null

    @com.google.gson.annotations.SerializedName("pastTenseShareAlertTitle")
    private var shareAlertTitle: String? = null

    /** The message shown once a share (a boost) on the service went through, e.g. "Boosted"; null for none. */
    fun pastTenseShareAlertTitle(): String? = shareAlertTitle
}
