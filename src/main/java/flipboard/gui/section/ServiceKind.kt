package flipboard.gui.section

/**
 * Which set of social actions an item gets, from the service it comes from: the app's own
 * ([FLIPBOARD]: like, comment, flip, share), an ActivityPub service ([MASTODON]: the like is a
 * star, the share slot boosts) or another outside network ([EXTERNAL]: the share slot reposts).
 */
enum class ServiceKind {
    FLIPBOARD,
    MASTODON,
    EXTERNAL;

    companion object {
        private val ACTIVITY_PUB_SERVICES = setOf("mastodon", "altavo", "activity")

        @JvmStatic
        fun fromServiceId(serviceId: String): ServiceKind = when (serviceId) {
            "flipboard" -> FLIPBOARD
            in ACTIVITY_PUB_SERVICES -> MASTODON
            else -> EXTERNAL
        }
    }
}
