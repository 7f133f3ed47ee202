package app.settings

import android.os.Bundle
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import flipboard.util.Logger

/**
 * The internal "Debug Logs" screen: turns the app's log channels (main and debug) on or off for
 * this session. The choice is not stored; the next start logs as the build does by default.
 */
class SessionConfig : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        for (logger in listOf(Logger.main, Logger.debug)) {
            screen.addPreference(SwitchPreferenceCompat(context).apply {
                isPersistent = false
                title = "Log channel \"${logger.name}\""
                summary = "Writes to Logcat under the tag \"${logger.tag}\""
                isChecked = logger.isEnabled
                setOnPreferenceChangeListener { _, newValue ->
                    logger.isEnabled = newValue == true
                    true
                }
                isIconSpaceReserved = false
            })
        }
        preferenceScreen = screen
    }
}
