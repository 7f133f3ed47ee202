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

    open fun getPageId(): String? = getPageName()
}
