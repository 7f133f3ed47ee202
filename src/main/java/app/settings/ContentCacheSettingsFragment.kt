/*
 * Builds the content cache screen in code from two ListPreferences whose keys, values and defaults
 * all come from CacheSettings, so whatever this screen stores is what CacheSettings.get parses.
 * getSummary reads those stored values back through CacheSettings and formats them for the root
 * screen.
 */
package app.settings

import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import flipboard.core.R
import flipboard.service.FlipboardManager

/**
 * The content cache screen: how large the cache of downloaded content may grow and where it is
 * kept ([CacheSettings]). The new size applies when the caches are next opened.
 */
class ContentCacheSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The file CacheSettings reads.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        // The file name above is set before any preference is added, so both lists read and write
        // that file.
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        screen.addPreference(ListPreference(context).apply {
            key = CacheSettings.KEY_SIZE
            setTitle(R.string.settings_content_cache_size)
            dialogTitle = context.getString(R.string.settings_content_cache_size)
            // Labels and stored values are mapped from the same list in the same order, so label i
            // matches value i; for example, picking the 256 label stores the string "256".
            entries = CacheSettings.SIZES_MEGABYTES.map { context.getString(R.string.settings_content_cache_size_format, it) }.toTypedArray()
            entryValues = CacheSettings.SIZES_MEGABYTES.map { it.toString() }.toTypedArray()
            // The size is stored as a string; CacheSettings parses it with toIntOrNull and falls
            // back to 128 when it is missing or not a number.
            setDefaultValue(CacheSettings.DEFAULT_SIZE_MEGABYTES.toString())
            // The summary shows the chosen entry's label, not its raw stored value.
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            isIconSpaceReserved = false
        })

        screen.addPreference(ListPreference(context).apply {
            key = CacheSettings.KEY_LOCATION
            setTitle(R.string.settings_content_cache_location)
            dialogTitle = context.getString(R.string.settings_content_cache_location)
            entries = CacheSettings.Location.entries.map { context.getString(it.displayNameResId) }.toTypedArray()
            // Each Location's key is the string CacheSettings.get matches against; a missing or
            // unknown key reads back as INTERNAL.
            entryValues = CacheSettings.Location.entries.map { it.key }.toTypedArray()
            setDefaultValue(CacheSettings.Location.INTERNAL.key)
            summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            isIconSpaceReserved = false
        })

        preferenceScreen = screen
    }

    companion object {
        /** The summary the settings root shows for this screen, e.g. "128 MB, device storage". */
        @JvmStatic
        fun getSummary(): String {
            // Reads the stored values at call time, so the summary reflects the latest choice;
            // with nothing stored it shows 128 MB and internal storage.
            val settings = CacheSettings.get()
            val context = FlipboardManager.instance.appContext
            return context.getString(
                R.string.settings_content_cache_summary_format,
                context.getString(R.string.settings_content_cache_size_format, settings.sizeMegabytes),
                context.getString(settings.location.displayNameResId),
            )
        }
    }
}
