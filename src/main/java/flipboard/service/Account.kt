package flipboard.service

import flipboard.model.Cookie
import flipboard.model.UserService

/**
 * One of the user's accounts on a service (the app's own, "flipboard", or a connected one).
 */
class Account(
    /** The service, e.g. "flipboard", "twitter". */
    val service: String,
    /** The user's id on that service. */
    val serviceId: String,
    /** Display name. */
    var name: String? = null,
    /** User name on the service. */
    var screenName: String? = null,
    /** URL of the avatar. */
    var profileImage: String? = null,
    /** The account's email address, where the service gives one. */
    val email: String? = null
) {
    /** The service's web cookies for this account, set in the web views; null when it has none. */
    var cookies: List<Cookie>? = null

    /** The server's record of this account ("myServices"), which it was made from; null for one made here. */
    var userService: UserService? = null
}
