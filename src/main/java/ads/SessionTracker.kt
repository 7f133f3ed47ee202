package ads

/**
 * Where the current session of the app came from (the screen whose "nav from" started it), so the
 * first-launch events can tell a session begun from the home carousel from a fresh start.
 */
object SessionTracker {
    @Volatile
    var sessionNavFrom: String? = null

    @JvmStatic
    fun isFromHomeCarousel(): Boolean = sessionNavFrom == "home_carousel"
}
