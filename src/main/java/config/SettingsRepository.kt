package config

import android.content.SharedPreferences

/** The app's settings: kept in the settings preferences, fetched from the settings server. */
interface SettingsRepository {
    /** The settings server's address. */
    val baseUrl: String
}

/** [SettingsRepository] over [settingsSharedPrefs], with the server at [baseUrl]. */
class SettingsRepositoryImpl(
    private val settingsSharedPrefs: SharedPreferences,
    override val baseUrl: String,
) : SettingsRepository
