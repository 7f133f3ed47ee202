package prefs

import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Integer-only preference access keyed by PreferenceKey; the caller supplies the fallback value.
 *
 * The companion holds the app's SharedPreferences property delegates: `by PreferenceStore.longPreference(prefs, key, 0L)`,
 * or inside `with(PreferenceStore) { prefs.stringPreference(key) }`. Each read goes to the preferences, each write
 * is applied asynchronously; writing null removes the key.
 */
interface PreferenceStore {
    fun getPreference(preference: PreferenceKey, defaultValue: Int): Int
    fun setPreference(preference: PreferenceKey, value: Int)

    companion object {

        fun SharedPreferences.stringPreference(key: String, defaultValue: String? = null): ReadWriteProperty<Any?, String?> =
            stringPreference(this, key, defaultValue)

        fun SharedPreferences.intPreference(key: String, defaultValue: Int): ReadWriteProperty<Any?, Int> =
            Delegate(this, key, { getInt(key, defaultValue) }, { putInt(key, it) })

        @JvmName("stringPreferenceOf")
        fun stringPreference(prefs: SharedPreferences, key: String, defaultValue: String? = null): ReadWriteProperty<Any?, String?> =
            Delegate(prefs, key, { getString(key, defaultValue) }, { value ->
                if (value == null) remove(key) else putString(key, value)
            })

        fun stringSetPreference(prefs: SharedPreferences, key: String): ReadWriteProperty<Any?, Set<String>?> =
            Delegate(prefs, key, { getStringSet(key, null)?.toSet() }, { value ->
                if (value == null) remove(key) else putStringSet(key, value)
            })

        fun longPreference(prefs: SharedPreferences, key: String, defaultValue: Long): ReadWriteProperty<Any?, Long> =
            Delegate(prefs, key, { getLong(key, defaultValue) }, { putLong(key, it) })

        fun booleanPreference(prefs: SharedPreferences, key: String, defaultValue: Boolean): ReadWriteProperty<Any?, Boolean> =
            Delegate(prefs, key, { getBoolean(key, defaultValue) }, { putBoolean(key, it) })

        fun getString(prefs: SharedPreferences, key: String): String? = prefs.getString(key, null)

        /** A copy of the stored set (the one SharedPreferences returns must not be changed), or null. */
        fun getStringSet(prefs: SharedPreferences, key: String): Set<String>? = prefs.getStringSet(key, null)?.toSet()
    }

    private class Delegate<T>(
        private val prefs: SharedPreferences,
        private val key: String,
        private val read: SharedPreferences.() -> T,
        private val write: SharedPreferences.Editor.(T) -> Unit,
    ) : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T = prefs.read()

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            prefs.edit().apply { write(value) }.apply()
        }
    }
}
