package session

/**
 * The access token to send with a request, read from the store on each call.
 */
class TokenProvider(private val tokenStore: TokenStore) {
    fun token(): String? = tokenStore.accessToken?.takeIf { it.isNotEmpty() }
}
