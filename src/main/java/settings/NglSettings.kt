package settings

import flipboard.service.AppPreferences

/**
 * The feed display mode: sections read as a vertical, scrolling feed (NGL, the default) or as
 * flipped pages. Chosen on the settings' display mode screen and stored as "pref_key_ngl_toggle".
 */
object NglSettings {

    const val KEY_NGL_TOGGLE = "pref_key_ngl_toggle"

    @JvmStatic
    var isNglEnabled: Boolean
        get() = AppPreferences.sharedPreferences().getBoolean(KEY_NGL_TOGGLE, true)
        set(value) {
            AppPreferences.sharedPreferences().edit().putBoolean(KEY_NGL_TOGGLE, value).apply()
        }
}
