package flipboard.service

import ads.CrashReporter
import android.widget.Toast
import flipboard.activities.FlipboardActivity
import flipboard.core.R

/**
 * Tells the user that a section's feed could not be loaded. A page inside the home carousel
 * ([isInHomeCarousel]) stays quiet (the carousel loads several at once, and its pages show the
 * feed they have); a page of its own shows the error. A section whose service wants an account
 * the user has not connected says so.
 */
object SectionErrorHandler {

    @JvmStatic
    fun handleError(
        activity: FlipboardActivity,
        service: String?,
        remoteId: String,
        error: Throwable,
        isInHomeCarousel: Boolean,
    ) {
        CrashReporter.logNonFatal(error, "section $remoteId (${service ?: "flipboard"}) failed to load")
        if (isInHomeCarousel || !activity.isUiAvailable) return
        val needsLogin = service != null && service != "flipboard" &&
            FlipboardManager.instance.currentUser.findAccount(service) == null
        val message = if (needsLogin) R.string.section_login_required_message else R.string.something_wrong_error_message
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }
}
