package flipboard.model

/**
 * A group of push notification kinds the user can switch on or off, as the server's configuration
 * lists them (e.g. "Social": likes, comments, new followers).
 */
class NotificationSettingGroup {
    var title: String? = null
    var settings: List<Setting>? = null

    /** One kind of notification: its type (the key the user's choices use) and its label. */
    class Setting {
        var type: String? = null
        var title: String? = null
        var description: String? = null
        /** Whether a user who never chose gets this kind. */
        var enabledByDefault: Boolean = true
    }
}
