package app.settings

import android.os.Bundle
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager

/**
 * "Manage notifications": one switch per kind of push notification the server offers
 * ([AppSettings.pushNotificationSettingsGrouped]), in its groups. A switch shows the user's choice
 * for that kind, or the kind's default while the user made none; flipping it records the choice in
 * the user's notification settings.
 */
class NotificationSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        preferenceScreen = screen
        val user = FlipboardManager.instance.currentUser
        for (group in AppSettings.getInstance().pushNotificationSettingsGrouped.orEmpty()) {
            val category = PreferenceCategory(context).apply {
                title = group.title
                isIconSpaceReserved = false
            }
            screen.addPreference(category)
            for (setting in group.settings.orEmpty()) {
                val type = setting.type ?: continue
                category.addPreference(SwitchPreferenceCompat(context).apply {
                    isPersistent = false
                    title = setting.title ?: type
                    summary = setting.description
                    isChecked = user.getNotificationSettings()?.get(type) ?: setting.enabledByDefault
                    setOnPreferenceChangeListener { _, newValue ->
                        val choices = user.getNotificationSettings() ?: HashMap<String, Boolean>().also { user.setNotificationSettings(it) }
                        choices[type] = newValue == true
                        true
                    }
                    isIconSpaceReserved = false
                })
            }
        }
    }
}
