/*
 * Keeps the identifiers of the article open in a Custom Tab, both in memory and as JSON in shared
 * preferences, so that navigation callbacks can find the section and item even when the in-memory
 * value is empty.
 */
package app.customtabs

import androidx.core.content.edit
import com.flipboard.customTabs.CustomTabsData
import flipboard.service.AppPreferences
import kotlinx.serialization.json.Json

object CustomTabsDataStore {

    private const val PREF_KEY_CUSTOM_TABS_DATA = "pref_key_custom_tabs_data"

    private var data: CustomTabsData? = null

    /**
     * Prefers the in-memory value; otherwise decodes the stored JSON on each call, and returns
     * null when nothing was saved.
     */
    fun getData(): CustomTabsData? {
        var dataModel = data
        if (dataModel == null) {
            val dataStr = AppPreferences.sharedPreferences().getString(PREF_KEY_CUSTOM_TABS_DATA, null)
            if (dataStr != null) {
                dataModel = Json.decodeFromString(CustomTabsData.serializer(), dataStr)
            }
        }
        return dataModel
    }

    /**
     * Updates memory and preferences together; null clears both.
     */
    fun setData(value: CustomTabsData?) {
        data = value
        AppPreferences.sharedPreferences().edit {
            if (value == null) {
                remove(PREF_KEY_CUSTOM_TABS_DATA)
            } else {
                val strValue = Json.encodeToString(CustomTabsData.serializer(), value)
                putString(PREF_KEY_CUSTOM_TABS_DATA, strValue)
            }
        }
    }

}
