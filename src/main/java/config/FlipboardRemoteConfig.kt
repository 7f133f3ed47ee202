package config

import flipboard.service.AppSettings

/**
 * Switches the server turns on and off for every user, read from its configuration
 * ([AppSettings]) as it was last fetched.
 */
object FlipboardRemoteConfig {
    /** Sections the user may customise offer the personalize button even where they could not add items. */
    val personalizeEnabled: Boolean
        get() = AppSettings.getConfig().personalizeEnabled
}
