/*
 * Shows one list preference that stores the chosen override for the search more topics test under
 * its key in the flipboard_settings file.
 */
package app.settings

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat

class SearchTopicsOverrideFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?,
    ) {
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(
            ListPreference(context).apply {
                key = "pref_key_search_more_topics_override"
                title = "Override no dynamic sections test (739)"
                // The summary shows the label of the stored value, e.g. a stored "4" shows Title
                // change only.
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Override no dynamic sections test (739)"
                entries =
                    arrayOf(
                        "No Override",
                        "Hint Only",
                        "Title change only",
                        "Both Hint and Title change",
                    )
                // Matched to entries by position, so both arrays must keep the same length and
                // order; No Override maps to "0".
                entryValues =
                    arrayOf(
                        "0",
                        "3",
                        "4",
                        "5",
                    )
                // "0" is used when nothing has been stored yet, so the summary starts at No
                // Override.
                setDefaultValue("0")
                setIconSpaceReserved(false)
            },
        )
        preferenceScreen = screen
    }
}
