package com.flipboard.customTabs

import kotlinx.serialization.Serializable

/**
 * The item last opened in a Custom Tab (app.customtabs.CustomTabsLauncher), stored as JSON so the
 * tab's shown and hidden callbacks can find the item and its section again and log the view with
 * where it was opened from.
 */
@Serializable
data class CustomTabsData(
    val sectionRemoteId: String,
    val itemId: String,
    val navFrom: String,
    /** Position in the round-up carousel, or -1 when not opened from it. */
    val position: Int,
    val isNavFromItemPromoted: Boolean
)
