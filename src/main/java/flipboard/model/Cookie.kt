package flipboard.model

/**
 * A web cookie the server holds for one of the user's accounts ([flipboard.service.Account.cookies]):
 * set in the app's web views under [domain] as "name=value", so pages of that service open signed in.
 */
data class Cookie(
    val name: String,
    val value: String,
    val domain: String
)
