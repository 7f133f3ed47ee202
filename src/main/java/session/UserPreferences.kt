package session

import android.content.SharedPreferences
import java.util.Locale

/**
 * The user's choices that shape requests, read from the default preferences on each call: the
 * content server's address (the override stored by the internal tools, else the default) and the
 * locale (the chosen override, else the device's).
 */
class UserPreferences(private val preferences: SharedPreferences) {
    val baseUrl: String
        get() = preferences.getString(KEY_BASE_URL_OVERRIDE, null) ?: DEFAULT_BASE_URL

    val locale: String
        get() = preferences.getString(KEY_LOCALE_OVERRIDE, null) ?: Locale.getDefault().toString()

    val language: String
        get() = Locale.getDefault().language

    companion object {
        const val DEFAULT_BASE_URL = "https://api.example"
        private const val KEY_BASE_URL_OVERRIDE = "pref_key_flap_base_url_override"
        private const val KEY_LOCALE_OVERRIDE = "locale_override"
    }
}
