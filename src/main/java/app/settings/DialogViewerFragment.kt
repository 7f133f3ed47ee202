/*
 * Builds its screen in code from three plain preferences that act only as buttons. Each click
 * listener opens one dialog and returns true to mark the click as handled. Nothing on this screen
 * is stored.
 */
package app.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import dialogs.DialogBuilder
import dialogs.ProgressDialog
import flipboard.core.R

/**
 * The internal "Dialog Viewer": shows the app's common dialogs on demand, to check how they look
 * (the restart prompt, a plain alert with both buttons, and the cancellable progress dialog).
 */
class DialogViewerFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        screen.addPreference(Preference(context).apply {
            title = "Restart dialog"
            setOnPreferenceClickListener {
                AppRestarter.showRestartDialog(context, "Dialog Viewer")
                true
            }
            // Removes the empty icon slot so the titles line up at the left edge; every preference
            // here does the same.
            isIconSpaceReserved = false
        })

        screen.addPreference(Preference(context).apply {
            title = "Alert dialog"
            setOnPreferenceClickListener {
                // Both buttons are given a null listener, so pressing either runs no code from
                // this screen.
                DialogBuilder(context)
                    .setTitle("Alert title")
                    .setMessage("The alert's message, long enough to wrap onto a second line of the dialog.")
                    .setPositiveButton(R.string.ok_button, null)
                    .setNegativeButton(R.string.cancel_button, null)
                    .show()
                true
            }
            isIconSpaceReserved = false
        })

        screen.addPreference(Preference(context).apply {
            title = "Progress dialog"
            summary = "Tap outside or press back to close it"
            setOnPreferenceClickListener {
                // Built on the hosting activity rather than the plain context; setCancelable(true)
                // matters because nothing here ever closes the dialog.
                ProgressDialog(requireActivity(), "Just wait ⏳").apply { setCancelable(true) }.show()
                true
            }
            isIconSpaceReserved = false
        })

        preferenceScreen = screen
    }
}
