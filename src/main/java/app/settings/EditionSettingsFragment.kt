/*
 * Builds a single-choice list of content editions at runtime, with a synthetic system-default
 * entry placed ahead of the editions from EditionManager. The entry whose currentEdition flag is
 * set starts checked, and the synthetic entry is checked when no entry has the flag. A click moves
 * the check mark by hand, swaps the currentEdition flags, pushes the edition's language and locale
 * into EditionManager, posts an event on its bus and then tells the current user. Clicking the
 * entry that is already checked does nothing.
 */
package app.settings

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import rx.EmptyConsumer
import flipboard.core.R
import flipboard.model.ConfigEdition
import flipboard.preference.RadioButtonPreference
import flipboard.service.EditionManager
import flipboard.service.FlipboardManager

/**
 * Fragment for selecting content guide edition (language/locale).
 *
 * Displays the available editions with a radio button list.
 * "System Default" option is first, followed by the available editions.
 *
 * @see flipboard.model.ConfigEdition
 */
class EditionSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // Create "System Default" edition
        val defaultEdition = ConfigEdition().apply {
            displayName = context.getString(R.string.settings_content_guide_system_default)
            // This sentinel is what setLanguage and setLocale receive when the system-default
            // entry is picked.
            language = "use_system_default"
            locale = "use_system_default"
        }

        // Build list: default + available editions
        val allEditions = EditionManager.editions.getAll().toMutableList()
        // Index 0 puts the synthetic entry at the top of the list.
        allEditions.add(0, defaultEdition)

        // Find currently selected edition
        var currentEdition = allEditions.find { it.currentEdition } ?: defaultEdition
        var lastChecked: Preference? = null

        // Create radio button for each edition
        for (edition in allEditions) {
            val pref = RadioButtonPreference(context).apply {
                setTitle(edition.displayName)
                isChecked = (edition == currentEdition)
                isIconSpaceReserved = false

                if (isChecked) {
                    // Every click listener below captures this one variable, so all radios share a
                    // single record of which entry is checked.
                    lastChecked = this
                }

                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    // Clicking the entry that is already checked skips all of the updates and
                    // persistence below.
                    if (lastChecked != this) {
                        (lastChecked as? CheckBoxPreference)?.isChecked = false
                        lastChecked = this

                        // Update edition
                        currentEdition.currentEdition = false
                        currentEdition = edition
                        edition.currentEdition = true

                        // Persist changes
                        EditionManager.setLanguage(edition.language)
                        EditionManager.setLocale(edition.locale)
                        EditionManager.setCurrentEdition(edition)
                        EditionManager.getEventBus().post(EmptyConsumer())

                        FlipboardManager.instance.currentUser.onEditionChanged()
                    }
                    // Returning true marks the click as handled.
                    true
                }
            }

            screen.addPreference(pref)
        }

        // Scrolls so the initially checked entry is visible. lastChecked stays null only if no
        // entry started checked.
        lastChecked?.let { scrollToPreference(it as CheckBoxPreference) }

        preferenceScreen = screen
    }
}
