package flipboard.model

import flipboard.gui.TooltipPopup
import java.io.Serializable

/**
 * A user communication (a message from the app's makers: a tip, an education, an offer), from the
 * app's catalog (ads.UserCommsCatalog) or the server's /v1/users/edu. [primaryButton] carries out
 * [primaryAction]; [tertiaryButton] dismisses it. A snackbar waits [delayMs] before it appears; a
 * hint points at its view along [orientation].
 */
data class UserCommsItem(
    val id: String? = null,
    val type: UserCommsType? = null,
    val title: String? = null,
    val bodyText: String? = null,
    val displayType: UserCommsDisplayType? = null,
    val primaryButton: String? = null,
    val primaryAction: UserCommsAction? = null,
    val tertiaryButton: String? = null,
    val pages: List<UserCommsPage>? = null,
    val orientation: TooltipPopup.Orientation = TooltipPopup.Orientation.VERTICAL,
    val delayMs: Long = 0
) : Serializable {

    /** The server's item can be shown: it has an id and a way to show it (and, full screen, pages). */
    fun isValid(): Boolean =
        !id.isNullOrEmpty() && displayType != null &&
            (displayType != UserCommsDisplayType.FULL_SCREEN || !pages.isNullOrEmpty())
}
