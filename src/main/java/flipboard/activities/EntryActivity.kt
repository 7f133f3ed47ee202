package flipboard.activities

import android.os.Bundle

/**
 * An entry point from outside the app: it hands its start on to [LaunchActivity], which routes
 * to the first-launch cover or home, and closes.
 */
class EntryActivity : FlipboardActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(LaunchActivity.createIntent(this, intent?.getStringExtra("flipboard_nav_from") ?: "entry"))
        finish()
    }
}
