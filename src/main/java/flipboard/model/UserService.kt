package flipboard.model

/**
 * One of the user's accounts as the server lists it in "myServices": the service ("flipboard" for
 * the app's own account), the user's id and names there, and the profile on it.
 */
class UserService {
    var service: String? = null
    var userid: String? = null
    var screenname: String? = null
    var name: String? = null
    var email: String? = null
    var profileImage: String? = null
    var description: String? = null
    /** The link to the user's profile section on this service, when the server gives one. */
    var profileSection: FeedSectionLink? = null
    /** False while the address waits for the user to follow the link the server mailed. */
    var confirmedEmail: Boolean = true
    /** When the account was made, in seconds since 1970 (0 when the server gives none). */
    var createdTime: Long = 0L
}
