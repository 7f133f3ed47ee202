package prefs

import android.content.Context
import android.content.SharedPreferences

/** Opens the app's named SharedPreferences files (private to the app). */
object SharedPreferencesFactory {

    /** The preference files the app keeps besides the default one, named as on disk. */
    @Suppress("EnumEntryName")
    enum class PreferencesFile {
        flipboard_settings,
        uid_prefs,
        user_settings,
    }

    fun create(appContext: Context, file: PreferencesFile): SharedPreferences =
        appContext.getSharedPreferences(file.name, Context.MODE_PRIVATE)
}
