package user

/**
 * The signed-in user as the screens' view models see it: their id, and a refresh of their
 * account from the server.
 */
interface UserRepository {
    /** The current user's id ("0" when signed out). */
    fun currentUserId(): String?

    /** Refreshes the current user's account from the server. */
    suspend fun syncCurrentUser()
}
