package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * A signed-in user as the server answers a login, a sign-up or a profile change: the user id, and
 * for a login that goes through another account the inner [userInfo].
 */
class UserInfo : FlipboardBaseResponse() {
    var userid: String? = null
    var userInfo: UserInfo? = null
    /** The user already has a table of contents (is not new). */
    var hasToc: Boolean = false
    var apEligible: Boolean = false
    var apEnabled: Boolean = false
    /** The user's accounts (the app's own, "flipboard", among them). */
    var myServices: List<UserService>? = null
    /** The magazines the user owns. */
    var magazines: List<Magazine>? = null
    /** The A/B test groups the server put the user in: experiment id to group id. */
    var experiments: Map<String, Any?>? = null
    /** Why a login was refused, when the server says more than the error code. */
    var loginDetails: LoginDetails? = null

    /** The server's message for the user when a login failed (shown as is); null when it sent none. */
    var displaymessage: String? = null

    /** The signed-in user's info: the inner [userInfo] of a login through another account, else this. */
    fun get(): UserInfo = userInfo ?: this

    class LoginDetails {
        var error: Int = 0
    }
}
