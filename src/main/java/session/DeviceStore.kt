package session

import android.content.Context
import java.util.UUID

/**
 * The ids of this install, made once and kept in the "device" preferences: udid identifies the
 * device to the server, tuuid the install (both random UUIDs).
 */
class DeviceStore(
    context: Context,
    private val requestConfig: RequestConfig,
) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    val udid: String get() = idFor(KEY_UDID)

    val tuuid: String get() = idFor(KEY_TUUID)

    val deviceHeader: String get() = requestConfig.deviceHeader

    @Synchronized
    private fun idFor(key: String): String =
        preferences.getString(key, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(key, it).apply()
        }

    private companion object {
        const val PREFERENCES_NAME = "device"
        const val KEY_UDID = "udid"
        const val KEY_TUUID = "tuuid"
    }
}
