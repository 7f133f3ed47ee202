package flipboard.service

import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The app's stored preferences: one SharedPreferences file (the default one, which the settings
 * screens also write), reached under each of the names that callers use.
 */
object AppPreferences {

    @JvmStatic
    fun sharedPreferences(): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(FlipboardManager.instance.appContext)

    @JvmStatic
    fun getPreferences(): SharedPreferences = sharedPreferences()

    @JvmStatic
    fun preferences(): SharedPreferences = sharedPreferences()

    @JvmStatic
    fun getSharedPreferences(): SharedPreferences = sharedPreferences()

    @JvmStatic
    fun getPrefs(): SharedPreferences = sharedPreferences()

    @JvmStatic
    fun getDefaultPrefs(): SharedPreferences = sharedPreferences()

    @JvmStatic
    fun defaultPrefs(): SharedPreferences = sharedPreferences()

    @JvmStatic
    fun settingsPrefs(): SharedPreferences = sharedPreferences()

    @JvmStatic
    fun getInstance(): SharedPreferences = sharedPreferences()

    @get:JvmName("prefsProperty")
    val prefs: SharedPreferences get() = sharedPreferences()

    @get:JvmName("preferencesProperty")
    val preferences: SharedPreferences get() = sharedPreferences()

    val preferenceStore: SharedPreferences get() = sharedPreferences()
}
