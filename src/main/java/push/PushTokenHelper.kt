package push

/** The push token for callers that only act on one: [fetchToken] calls back only when there is a token. */
object PushTokenHelper {

    @JvmStatic
    fun fetchToken(onToken: (String) -> Unit) {
        PushTokenProvider.fetchToken { token -> token?.let(onToken) }
    }
}
