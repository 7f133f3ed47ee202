package helpers

import android.app.Activity
import android.view.View
import flipboard.core.R
import flipboard.gui.TooltipPopup
import flipboard.service.AppPreferences

/**
 * Reader mode of the article viewer: whether the user has it on, and the one-time hint that
 * points it out.
 */
object ReaderModeHelper {
    private const val PREF_READER_MODE_ENABLED = "pref_key_reader_mode_enabled"
    private const val PREF_READER_MODE_EDU_SHOWN = "pref_key_reader_mode_edu_shown"

    /** On unless the user turned it off. */
    @JvmStatic
    fun isReaderModeEnabled(): Boolean =
        AppPreferences.sharedPreferences().getBoolean(PREF_READER_MODE_ENABLED, true)

    /**
     * The first time the reader-mode button is usable, a hint bubble under it says what it does
     * (a tap closes it); never again after.
     */
    @JvmStatic
    fun showEducationIfNeeded(activity: Activity, readerModeButton: View) {
        val prefs = AppPreferences.sharedPreferences()
        if (!readerModeButton.isEnabled || readerModeButton.visibility != View.VISIBLE ||
            prefs.getBoolean(PREF_READER_MODE_EDU_SHOWN, false) || activity.isFinishing
        ) {
            return
        }
        prefs.edit().putBoolean(PREF_READER_MODE_EDU_SHOWN, true).apply()
        TooltipPopup(
            activity,
            readerModeButton,
            TooltipPopup.Orientation.VERTICAL,
            textRes = R.string.reader_mode_education,
            dismissOnTouch = true
        ).show()
    }
}
