/*
 * Stores the user's day/night choice as a ThemeMode ordinal in app preferences and applies it
 * through AppCompatDelegate. setThemeMode writes the value before reapplying it. With no saved
 * value, API 29 and up follow the system, and older devices use light.
 */
package ads

import android.os.Build
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import flipboard.core.R
import flipboard.service.AppPreferences

object ThemeManager {

    fun applyTheme() {
        val mode = getThemeMode()
        AppCompatDelegate.setDefaultNightMode(mode.mode)
    }

    fun getThemeMode(): ThemeMode {
        val defaultValue =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ThemeMode.SYSTEM else ThemeMode.LIGHT
        val index = AppPreferences.getPreferences().getInt("pref_key_day_night_mode", defaultValue.ordinal)
        // The saved int is an enum position: 2 reads as DARK. Reordering ThemeMode changes what
        // saved values mean, and a value outside 0..2 throws.
        return ThemeMode.entries[index]
    }

    fun setThemeMode(value: ThemeMode) {
        AppPreferences.getPreferences().edit {
            putInt("pref_key_day_night_mode", value.ordinal)
        }
        applyTheme()
    }


    enum class ThemeMode(
        @StringRes val displayNameResId: Int,
        val mode: Int,
        val requiresApi29: Boolean = false
    ) {
        /**
         * Only SYSTEM sets requiresApi29, the same API level at which getThemeMode makes it the
         * default.
         */
        SYSTEM(R.string.theme_option_follow_system, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, true),
        LIGHT(R.string.theme_option_light, AppCompatDelegate.MODE_NIGHT_NO),
        DARK(R.string.theme_option_dark, AppCompatDelegate.MODE_NIGHT_YES)
    }
}
