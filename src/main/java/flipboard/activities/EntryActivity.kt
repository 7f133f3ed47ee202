package flipboard.activities

import ads.ActivityNavigator
import android.os.Bundle

/**
 * An entry point from outside the app: it hands its start on to [LaunchActivity], which routes
 * to the first-launch cover or home, and closes. A link the app hands itself (a push notification's
 * action) opens what it names: flipboard://showNotifications?tab=… the notifications,
 * flipboard://showSection/<section id> that section once home shows.
 */
class EntryActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val navFrom = intent?.getStringExtra("flipboard_nav_from") ?: "entry"
        val link = intent?.data
        if (link?.host == "showNotifications") {
            ActivityNavigator.openNotifications(this, link.getQueryParameter("tab"), navFrom)
        } else {
            startActivity(LaunchActivity.createIntent(this, navFrom, link?.takeIf { it.host == "showSection" }?.path?.trim('/')))
        }
        finish()
    }
}
