package flipboard.model

/**
 * A section that a first launch adds to the new user: one the user picked, or a default from the
 * first-launch configuration (firstLaunchSections.json).
 */
data class FirstRunSection(
    var remoteid: String = "",
    var title: String? = null,
    var feedType: String? = null,
    var service: String? = null,
    var imageURL: String? = null,
)
