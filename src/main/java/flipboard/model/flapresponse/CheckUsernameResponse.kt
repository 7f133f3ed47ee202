package flipboard.model.flapresponse

/**
 * The answer to a username check: the [username] asked about and whether it is [available];
 * [success] is false when the check itself failed (e.g. no username given).
 */
class CheckUsernameResponse : FlipboardBaseResponse() {
    var username: String? = null
    var available: Boolean = false
}
