/*
 * Builds one radio preference per DisplayMode and keeps them mutually exclusive by hand, tracking
 * the checked one in a local variable that every click listener shares. A click writes the mode's
 * flag to NglSettings only when it differs from the stored value. getSummaryResId maps the current
 * flag back to a mode's name.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import settings.NglSettings

/**
 * The feed display mode: a scrolling feed or flipped pages ([NglSettings]), one radio button
 * each. The settings root shows the chosen one as its summary ([getSummaryResId]).
 */
class DisplayModeSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        // Every listener below captures this variable; it starts as the button matching the stored
        // flag.
        var lastChecked: Preference? = null

        for (mode in DisplayMode.entries) {
            val pref = RadioButtonPreference(context).apply {
                setTitle(mode.displayNameResId)
                // The two modes map to opposite flag values, so exactly one button starts checked.
                isChecked = mode.isNgl == NglSettings.isNglEnabled
                if (isChecked) {
                    lastChecked = this
                }
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Clicking the button that is already checked skips this step and leaves
                    // lastChecked as it is.
                    if (lastChecked != this) {
                        (lastChecked as? CheckBoxPreference)?.isChecked = false
                        lastChecked = this
                    }
                    // Writes only on a real change, so clicking the current mode again does not
                    // set the flag.
                    if (NglSettings.isNglEnabled != mode.isNgl) {
                        NglSettings.isNglEnabled = mode.isNgl
                    }
                    true
                }
                isIconSpaceReserved = false
            }
            screen.addPreference(pref)
        }

        preferenceScreen = screen
    }

    /**
     * isNgl is the NglSettings flag each mode stands for: true for Scroll, false for Flip.
     */
    private enum class DisplayMode(val isNgl: Boolean, val displayNameResId: Int) {
        Scroll(true, R.string.feed_display_setting_mode_scroll),
        Flip(false, R.string.feed_display_setting_mode_flip),
    }

    /**
     * The first call in getSummaryResId cannot throw, because Scroll and Flip cover both values of
     * the flag.
     */
    companion object {
        /** The name of the mode in use, for the settings root's summary. */
        @JvmStatic
        fun getSummaryResId(): Int =
            DisplayMode.entries.first { it.isNgl == NglSettings.isNglEnabled }.displayNameResId
    }
}
