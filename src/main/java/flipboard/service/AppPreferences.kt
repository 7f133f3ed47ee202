package flipboard.service

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored preferences: one SharedPreferences file, "flipboard_settings" (the file the
 * settings screens name for their keyed rows, so their toggles and the readers here agree),
 * reached under each of the names that callers use.
 */
object AppPreferences {

    const val FILE_NAME = "flipboard_settings"

    @JvmStatic
    fun sharedPreferences(): SharedPreferences =
        FlipboardManager.instance.appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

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
    fun settingsPreferences(): SharedPreferences = sharedPreferences()

    @JvmStatic
    fun appPreferences(): SharedPreferences = sharedPreferences()

    @JvmStatic
    fun getInstance(): SharedPreferences = sharedPreferences()

    @get:JvmName("prefsProperty")
    val prefs: SharedPreferences get() = sharedPreferences()

    @get:JvmName("preferencesProperty")
    val preferences: SharedPreferences get() = sharedPreferences()

    val preferenceStore: SharedPreferences get() = sharedPreferences()
}
