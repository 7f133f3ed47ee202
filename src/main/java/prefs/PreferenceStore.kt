package prefs

/**
 * Integer-only preference access keyed by PreferenceKey; the caller supplies the fallback value.
 */
interface PreferenceStore {
    fun getPreference(preference: PreferenceKey, defaultValue: Int): Int
    fun setPreference(preference: PreferenceKey, value: Int)
}
