package flipboard.activities

import androidx.appcompat.app.AppCompatActivity

/**
 * Base of the app's screens. [getPageName] names the screen for usage events; a screen that
 * sets [fullscreen] hides the status bar while it is shown.
 */
abstract class FlipboardActivity : AppCompatActivity() {

    var fullscreen: Boolean = false

    /** The screen's name in usage events; null for screens that log none. */
    open fun getPageName(): String? = null
    /**
     * True when another of the app's screens started this one: they mark their intents with the
     * "launched_by_flipboard_activity" extra. False for launches from outside (a widget, a link,
     * a notification).
     */
    val isLaunchedByFlipboard: Boolean
        get() = intent?.getBooleanExtra(EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY, false) ?: false

    open fun getPageId(): String? = getPageName()

    private var active = false

    /** True while the screen is resumed, in front of the user. */
    fun isActive(): Boolean = active

    override fun onResume() {
        super.onResume()
        active = true
    }

    override fun onPause() {
        active = false
        super.onPause()
    }

    companion object {
        const val EXTRA_LAUNCHED_BY_FLIPBOARD_ACTIVITY = "launched_by_flipboard_activity"
    }
}
