package session

import android.content.SharedPreferences
import app.di.LocaleOverride
import flipboard.service.FlapSettings
import java.util.Locale

/**
 * The user's choices that shape requests, read on each call: the content server's address
 * ([FlapSettings]: the override chosen in the internal tools, else the default) and the locale
 * ([LocaleOverride]: the chosen override, else the system's). Both live in the default preferences
 * this is made with.
 */
class UserPreferences(private val preferences: SharedPreferences) {
    val baseUrl: String
        get() = FlapSettings.flapBaseUrl()

    val locale: String
        get() = LocaleOverride.getCurrentLocale()

    val language: String
        get() = Locale.getDefault().language
}
