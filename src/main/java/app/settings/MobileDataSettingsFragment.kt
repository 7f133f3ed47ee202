package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.service.FlipboardManager

/**
 * Preference fragment for configuring mobile data image/video loading preferences.
 *
 * Each option is shown as a RadioButtonPreference; the selected option's key is
 * stored through the network service.
 */
class MobileDataSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // Get current setting from the network service
        val currentKey = FlipboardManager.instance.networkService.getMobileDataSetting()
        // An unknown or missing stored key falls back to Enabled. getCurrentOptionNameResId uses
        // the same fallback, so the two must change together.
        val currentOption = MobileDataOption.entries.find { it.key == currentKey }
            ?: MobileDataOption.Enabled

        // Tracks the checked radio so a click can uncheck it. These preferences have no key, so
        // the framework does not persist their checked state; it is rebuilt from the stored
        // setting each time the screen is created.
        var lastChecked: Preference? = null

        // Create RadioButtonPreference for each option
        for (option in MobileDataOption.entries) {
            val pref = RadioButtonPreference(context).apply {
                setTitle(option.displayNameResId)
                isChecked = (option == currentOption)

                if (isChecked) {
                    lastChecked = this
                }

                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    if (lastChecked != this) {
                        (lastChecked as? CheckBoxPreference)?.isChecked = false
                        lastChecked = this
                    }
                    // Written on every click, even on the option that is already checked.
                    FlipboardManager.instance.networkService.setMobileDataSetting(option.key)
                    true
                }

                isIconSpaceReserved = false
            }

            screen.addPreference(pref)
        }

        preferenceScreen = screen
    }

    /**
     * Enum representing the four mobile data loading options
     *
     * @param key Key stored through the network service for this option
     * @param displayNameResId String resource ID for user-facing display name
     */
    private enum class MobileDataOption(
        val key: String,
        val displayNameResId: Int
    ) {
        /**
         * Declaration order is the on-screen order. The key strings are the stored values, so
         * renaming one makes existing saved values unmatched, and they then read as Enabled.
         */
        Enabled(
            key = "enabled",
            displayNameResId = R.string.settings_mobile_data_enabled
        ),
        OnDemandVideoOnly(
            key = "ondemand_video_only",
            displayNameResId = R.string.settings_mobile_data_not_load_video_but_load_image
        ),
        OnDemand(
            key = "ondemand",
            displayNameResId = R.string.settings_mobile_data_not_load_video_and_image
        ),
        Disabled(
            key = "disabled",
            displayNameResId = R.string.settings_mobile_data_disabled
        )
    }

    companion object {

        /**
         * Returns the string resource ID for the current mobile data option.
         *
         * @return String resource ID for current option's display name
         */
        fun getCurrentOptionNameResId(): Int {
            val currentKey = FlipboardManager.instance.networkService.getMobileDataSetting()
            val currentOption = MobileDataOption.entries.find { it.key == currentKey }
                ?: MobileDataOption.Enabled
            return currentOption.displayNameResId
        }
    }
}
