/*
 * Lists debug rows that each clear a stored seen flag so an education prompt, hint or tooltip can
 * show again. Most rows remove keys from AppPreferences or call UserCommPrefs.setHasSeen with
 * false. Some confirm with a Snackbar, and the privacy policy row offers a restart because its
 * prompt is checked on cold launch.
 */
package app.settings

import ads.UserCommPrefs
import android.os.Bundle
import androidx.core.content.edit
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.launch.LaunchFlow
import com.google.android.material.snackbar.Snackbar
import flipboard.service.AppPreferences

class ResetEduStateFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        screen.addPreference(
            Preference(context).apply {
                setTitle("Reset Reader View Edu state")
                setOnPreferenceClickListener {
                    // The core-ktx edit applies the removal asynchronously; removing a key that is
                    // already absent changes nothing, so repeated taps are no-ops.
                    AppPreferences.sharedPreferences().edit {
                        remove("reader_view_visited")
                    }
                    // This row and the next give no on-screen confirmation.
                    true
                }
                setIconSpaceReserved(false)
            },
        )

        screen.addPreference(
            Preference(context).apply {
                setTitle("Reset Paywall Indicator hint state")
                setOnPreferenceClickListener {
                    AppPreferences.sharedPreferences().edit {
                        remove("pref_key_auto_show_paywall_indicator_hint")
                    }
                    true
                }
                setIconSpaceReserved(false)
            },
        )

        screen.addPreference(
            Preference(context).apply {
                setTitle("Reset View History EDU")
                setOnPreferenceClickListener {
                    AppPreferences.sharedPreferences().edit {
                        // Both view history flags are cleared together in one edit.
                        remove("view_history_edu_seen")
                        remove("view_history_home_edu_seen")
                    }
                    // view is null once the fragment's view is gone; the flags are then still
                    // cleared but no Snackbar appears.
                    view?.let { v ->
                        Snackbar
                            .make(v, "View History EDU state cleared!", Snackbar.LENGTH_SHORT)
                            .show()
                    }
                    true
                }
                setIconSpaceReserved(false)
            },
        )

        screen.addPreference(
            Preference(context).apply {
                setTitle("Reset Personalize EDU")
                setOnPreferenceClickListener {
                    // Resets the flag that UserCommPrefs keeps under this id rather than removing
                    // a raw preferences key.
                    UserCommPrefs.setHasSeen(
                        "personalize_for_you",
                        false,
                    )
                    view?.let { v ->
                        Snackbar
                            .make(
                                v,
                                "Personalize EDU state cleared!",
                                Snackbar.LENGTH_SHORT,
                            ).show()
                    }
                    true
                }
                setIconSpaceReserved(false)
            },
        )

        screen.addPreference(
            Preference(context).apply {
                setTitle("Reset Search more Topics prompt")
                setOnPreferenceClickListener {
                    UserCommPrefs.setHasSeen(
                        "search_more_topics_tooltip",
                        false,
                    )
                    view?.let { v ->
                        Snackbar
                            .make(
                                v,
                                "Search more topics prompt state cleared",
                                Snackbar.LENGTH_SHORT,
                            ).show()
                    }
                    true
                }
                setIconSpaceReserved(false)
            },
        )

        screen.addPreference(
            Preference(context).apply {
                setTitle("Reset Privacy Policy Updated prompt")
                setOnPreferenceClickListener {
                    // Resets the stored last-seen time to 0. The message says the prompt only
                    // appears on cold launch, so the dialog offers an immediate restart.
                    LaunchFlow.privacyPolicyLastSeenSeconds = 0L
                    AppRestarter.showRestartDialog(context, "Privacy Policy Updated prompt state cleared", "Prompt only appears on cold launch")
                    // The labelled return leaves the listener lambda with true, the same as the
                    // bare true in the other rows.
                    return@setOnPreferenceClickListener true
                }
                setIconSpaceReserved(false)
            },
        )

        preferenceScreen = screen
    }
}
