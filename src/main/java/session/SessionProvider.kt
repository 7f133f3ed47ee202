package session

/**
 * The current session as the network layer reads it, on each request.
 */
class SessionProvider(private val sessionStore: SessionStore) {
    val userId: String get() = sessionStore.userId

    val jobId: String get() = sessionStore.jobId

    val isSignedIn: Boolean get() = sessionStore.isSignedIn
}
