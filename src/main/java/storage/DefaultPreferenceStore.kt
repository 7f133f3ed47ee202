package storage

import flipboard.service.AppPreferences
import prefs.PreferenceKey
import prefs.PreferenceStore

/** The user's choices kept on the device, by key, in the app's preferences. */
object DefaultPreferenceStore : PreferenceStore {
    override fun getPreference(preference: PreferenceKey, defaultValue: Int): Int =
        AppPreferences.preferenceStore.getInt(preference.name, defaultValue)

    override fun setPreference(preference: PreferenceKey, value: Int) {
        AppPreferences.preferenceStore.edit().putInt(preference.name, value).apply()
    }
}
