package app.settings

import flipboard.core.R
import flipboard.service.AppPreferences

/**
 * How much room the downloaded content (images, feeds) may take on the device, and where it is
 * kept. Stored by the content cache screen as the strings of its two lists, "cache_size" (in MB)
 * and "cache_location".
 */
class CacheSettings(val sizeMegabytes: Int, val location: Location) {

    enum class Location(val key: String, val displayNameResId: Int) {
        INTERNAL("internal", R.string.settings_content_cache_location_internal),
        EXTERNAL("external", R.string.settings_content_cache_location_external),
    }

    companion object {
        const val KEY_SIZE = "cache_size"
        const val KEY_LOCATION = "cache_location"

        /** The sizes offered, in MB. */
        val SIZES_MEGABYTES = listOf(64, 128, 256, 512, 1024)

        const val DEFAULT_SIZE_MEGABYTES = 128

        @JvmStatic
        fun get(): CacheSettings {
            val prefs = AppPreferences.sharedPreferences()
            val size = prefs.getString(KEY_SIZE, null)?.toIntOrNull() ?: DEFAULT_SIZE_MEGABYTES
            val locationKey = prefs.getString(KEY_LOCATION, null)
            val location = Location.entries.firstOrNull { it.key == locationKey } ?: Location.INTERNAL
            return CacheSettings(size, location)
        }
    }
}
