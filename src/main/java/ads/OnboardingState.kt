/*
 * Reads the stored onboarding state from preferences and treats states 0 and 3 as finished.
 */
package ads

import flipboard.service.AppPreferences
import prefs.PreferenceStore
import util.Lazy

object OnboardingState {
    /**
     * A missing key yields -1, which counts as not complete.
     */
    val isOnboardingComplete: Boolean
        get() = state.let { it == 0 || it == 3 }

    @JvmStatic
    var state: Int by Lazy {
        with(PreferenceStore) {
            AppPreferences.preferences().intPreference("flipboard.app.PREF_KEY_ONBOARDING_STATE", -1)
        }
    }

    /**
     * Removes the stored key using apply, which commits without blocking the caller.
     */
    fun clearOnboardingState() {
        val preferences = AppPreferences.preferences()
        val editor = preferences.edit()
        editor.remove("flipboard.app.PREF_KEY_ONBOARDING_STATE")
        editor.apply()
    }
}
