package flipboard.activities

import ads.ActivityNavigator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import intents.IntentExtras

/**
 * The app's launcher (MAIN/LAUNCHER in the manifest) and the screen every path back to the start
 * restarts. It shows nothing itself: a new user (the first launch not yet finished) goes to the
 * first-launch screens, a returning user to home, then it finishes.
 */
class LaunchActivity : FlipboardActivity() {

    override fun getPageName(): String = "launch"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The server's settings, read as the app starts (the defaults stand until they come).
        AppSettings.load()
        // Opened from the launcher icon the intent names no source: that is the app's start-up.
        val navFrom = IntentExtras.getNavFrom(intent) ?: NAV_FROM_STARTUP
        val next = if (FlipboardManager.instance.isFirstLaunchPref) {
            // The caller's extras (a referral flag, a partner id, a section to open) go on to the
            // first-launch screen.
            ActivityNavigator.createFirstLaunchIntent(this, navFrom).putExtras(intent)
        } else {
            val sectionIdToOpen = IntentExtras.getString(intent, EXTRA_SECTION_ID_TO_OPEN)
            HomeCarouselActivity.createIntent(this, navFrom, null, sectionIdToOpen).apply {
                putExtra(EXTRA_FROM_FIRST_LAUNCH, intent.getBooleanExtra(EXTRA_FROM_FIRST_LAUNCH, false))
            }
        }
        startActivity(next)
        finish()
    }

    companion object {
        const val NAV_FROM_STARTUP = "startup"
        /** The section that home opens once it is shown (home reads the same extra). */
        const val EXTRA_SECTION_ID_TO_OPEN = "extra_section_id_to_open"
        /** Set by the first-launch flow when it restarts the app at its end. */
        const val EXTRA_FROM_FIRST_LAUNCH = "from_first_launch"

        @JvmStatic
        @JvmOverloads
        fun createIntent(context: Context, navFrom: String?, sectionIdToOpen: String? = null): Intent =
            Intent(context, LaunchActivity::class.java).apply {
                IntentExtras.putNavFrom(this, navFrom)
                if (sectionIdToOpen != null) {
                    putExtra(EXTRA_SECTION_ID_TO_OPEN, sectionIdToOpen)
                }
            }
    }
}
