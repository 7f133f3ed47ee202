/*
 * Returns each of three named preference files by passing the given context and a PreferencesFile
 * constant to SharedPreferencesFactory.create. Nothing is held here between calls.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences

object SharedPreferencesProvider {
    fun getFlipboardSettings(appContext: Context): SharedPreferences =
        SharedPreferencesFactory.create(appContext, SharedPreferencesFactory.PreferencesFile.flipboard_settings)

    fun getUidPrefs(appContext: Context): SharedPreferences =
        SharedPreferencesFactory.create(appContext, SharedPreferencesFactory.PreferencesFile.uid_prefs)

    fun getUserSettings(appContext: Context): SharedPreferences =
        SharedPreferencesFactory.create(appContext, SharedPreferencesFactory.PreferencesFile.user_settings)
}
