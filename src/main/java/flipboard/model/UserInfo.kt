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
}
