package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.preference.RadioButtonPreference
import flipboard.service.PrefsStore
import prefs.PreferenceStore
import util.Lazy

/**
 * Preference fragment for selecting item display mode (WebView vs CustomTabs).
 */
class ItemDisplayModeFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // Determine current mode based on toggle
        val currentMode = if (customTabsEnabled) {
            // The mode is derived from one stored Boolean; there is no separate stored mode value.
            ItemDisplayMode.CustomTabs
        } else {
            ItemDisplayMode.LegacyWebview
        }

        var lastChecked: Preference? = null

        // Create RadioButtonPreference for each option
        for (mode in ItemDisplayMode.entries) {
            val pref = RadioButtonPreference(context).apply {
                setTitle(mode.displayNameResId)
                isChecked = (mode == currentMode)

                if (isChecked) {
                    lastChecked = this
                }

                // Writes the toggle on every click: CustomTabs stores true, and LegacyWebview
                // stores false.
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    if (lastChecked != this) {
                        (lastChecked as? CheckBoxPreference)?.isChecked = false
                        lastChecked = this
                    }

                    // Update the toggle state
                    customTabsEnabled = mode == ItemDisplayMode.CustomTabs
                    true
                }

                isIconSpaceReserved = false
            }

            screen.addPreference(pref)
        }

        preferenceScreen = screen
    }

    /**
     * Enum representing the two item display mode options.
     *
     * @param displayNameResId String resource ID for user-facing display name
     */
    private enum class ItemDisplayMode(
        val displayNameResId: Int
    ) {
        /**
         * Declaration order is display order, with CustomTabs first. Only CustomTabs maps to true,
         * so any further entry would store false and could never be shown as checked.
         */
        CustomTabs(
            displayNameResId = R.string.item_display_mode_custom_tabs_option
        ),
        LegacyWebview(
            displayNameResId = R.string.item_display_mode_legacy_webview_option
        )
    }

    companion object {

        /**
         * Whether Chrome Custom Tabs is the selected item display mode (defaults to true).
         * When false, the legacy WebView mode is selected.
         */
        var customTabsEnabled: Boolean by Lazy {
            // Backed by app preferences under this key with default true, so CustomTabs is
            // selected until the user picks otherwise.
            PreferenceStore.booleanPreference(PrefsStore.appPreferences(), "pref_key_item_display_mode_toggle", true)
        }

        /**
         * Returns the string resource ID for the current display mode.
         *
         * @return String resource ID for current mode's display name
         */
        fun getCurrentDisplayNameResId(): Int {
            // Same mapping as onCreatePreferences; keep both in sync.
            val currentMode = if (customTabsEnabled) {
                ItemDisplayMode.CustomTabs
            } else {
                ItemDisplayMode.LegacyWebview
            }
            return currentMode.displayNameResId
        }
    }
}
