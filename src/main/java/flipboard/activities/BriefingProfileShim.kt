package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import ads.ActivityNavigator
import flipboard.core.R

class BriefingProfileShim : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra reads as 0, which takes the profile branch.
        val pageType = intent.getIntExtra("page_type", 0)

        val intent: Intent
        // Page type 1 opens the connected accounts screen.
        if (pageType == 1) {
            val title = resources.getString(R.string.connected_accounts)
            intent = GenericFragmentActivity.createIntent(this, title, 2, "briefing")
            startActivity(intent)
        } else {
            // The profile: the home screen's profile tab (the tablet's table of contents on a tablet).
            ActivityNavigator.openProfile(this, "briefing")
        }

        // The shim finishes right after forwarding, so it does not stay on the back stack.
        finish()
    }

    companion object
}
