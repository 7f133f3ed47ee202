package helpers

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import flipboard.util.Logger
import intents.IntentExtras

/**
 * Opens where a referral link leads: the full URL behind the short link that brought the user to
 * the app (a section, a magazine, a profile or an item). The app's own screens that take the link
 * (their VIEW filters) open it; when none does, it opens as any web link.
 */
object ReferralNavigator {

    @JvmStatic
    fun open(activity: Activity, url: String?, navFrom: String?, extras: Bundle?) {
        if (url.isNullOrBlank()) return
        val uri = Uri.parse(url)
        val inApp = Intent(Intent.ACTION_VIEW, uri).setPackage(activity.packageName)
        IntentExtras.putNavFrom(inApp, navFrom)
        extras?.let { inApp.putExtras(it) }
        val intent = if (inApp.resolveActivity(activity.packageManager) != null) inApp else Intent(Intent.ACTION_VIEW, uri)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.w(Logger.tag, "No screen opens the referral link $url", e)
        }
    }
}
