/*
 * Shows one radio row for each theme mode this device supports and checks the stored one. A tap
 * unchecks the previous row and stores the new mode through ThemeManager.
 */
package app.settings

import ads.ThemeManager
import android.os.Build
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.preference.RadioButtonPreference

class ColorModeSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        val currentMode = ThemeManager.getThemeMode()
        // Shared by every row's click listener to keep a single selection by hand; stays null if
        // the stored mode has no row on this device.
        var currentCheckedPreference: CheckBoxPreference? = null
        // Modes flagged requiresApi29 get a row only on Android 10 (API 29) and later.
        ThemeManager.ThemeMode.entries.forEach { mode ->
            if (mode.requiresApi29 == false || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val radioButtonPreference = RadioButtonPreference(context).apply {
                    setTitle(mode.displayNameResId)
                    isChecked = mode == currentMode
                    if (isChecked) {
                        currentCheckedPreference = this
                    }
                    setOnPreferenceClickListener {
                        if (currentCheckedPreference != this) {
                            currentCheckedPreference?.isChecked = false
                            currentCheckedPreference = this
                        }
                        // Skips setThemeMode when the tapped mode is already the stored one.
                        if (ThemeManager.getThemeMode() != mode) {
                            ThemeManager.setThemeMode(mode)
                        }
                        true
                    }
                    setIconSpaceReserved(false)
                }
                screen.addPreference(radioButtonPreference)
            }
        }
        setPreferenceScreen(screen)
    }
}
