package session

import android.content.SharedPreferences

/**
 * The access token the server gave the signed-in user, kept in the default preferences (null when
 * there is none).
 */
class TokenStore(private val preferences: SharedPreferences) {
    var accessToken: String?
        get() = preferences.getString(KEY_ACCESS_TOKEN, null)
        set(value) {
            preferences.edit().apply {
                if (value == null) remove(KEY_ACCESS_TOKEN) else putString(KEY_ACCESS_TOKEN, value)
            }.apply()
        }

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
    }
}
