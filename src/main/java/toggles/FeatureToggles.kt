package toggles

import features.FeatureManager
import flipboard.service.FlipboardManager

/**
 * The feature switches that screens check directly. Each is a feature of the app's
 * [FeatureManager] (the feature preferences, else its default: off), which the dependency graph
 * gives the [FlipboardManager] as its user repository.
 */
object FeatureToggles {

    /** The magazine info sheet's switch for updates on a magazine's new stories. */
    const val MAGAZINE_NOTIFICATIONS = "magazine_notifications"

    @JvmStatic
    fun isNotificationsEnabled(): Boolean = isEnabled(MAGAZINE_NOTIFICATIONS)

    private fun isEnabled(feature: String): Boolean =
        (FlipboardManager.instance.userRepository as? FeatureManager)?.isEnabled(feature) ?: false
}
