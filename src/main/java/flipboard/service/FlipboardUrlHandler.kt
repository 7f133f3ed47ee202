package flipboard.service

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import flipboard.activities.FlipboardActivity
import flipboard.util.SocialHelper

/**
 * Opens an address the server hands the app (a notification's action, a link in a message): a web
 * page in the app's own web view, titled [title] when given; any other address (another app's link)
 * through the app that handles it.
 */
object FlipboardUrlHandler {

    @JvmStatic
    fun openUri(activity: FlipboardActivity, uri: Uri, navFrom: String?, title: String?) {
        if (uri.scheme == "http" || uri.scheme == "https") {
            SocialHelper.openUrlInApp(title, uri.toString(), navFrom)
        } else {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                // no installed app handles this address; nothing to open
            }
        }
    }
}
