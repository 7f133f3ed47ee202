package flipboard.service

import ads.setUpperCaseTitle
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import flipboard.core.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import prefs.PreferenceStore
import ui.ViewUtils
import util.Lazy

/**
 * The base URL of the content API (the server [FlipboardApiService] talks to): a stored override,
 * else [DEFAULT_BASE_URL]. The override is chosen in the internal tools' dialog, built like
 * [FlintOverrides] ("follow app default", the URLs added by hand, the built-in ones and "(Add
 * custom URL…)"), or stored by the start command and the tests to reach a local server.
 */
object FlapSettings {

    @JvmStatic
    val DEFAULT_BASE_URL = "https://api.example"

    private val DEFAULT_BASE_URLS = linkedSetOf(DEFAULT_BASE_URL)

    private const val PREF_BASE_URL_OVERRIDE = "pref_key_flap_base_url_override"

    /**
     * Null means no override, so [flapBaseUrl] falls back to [DEFAULT_BASE_URL]. Read from the
     * app's preferences each time (the app, and so its preferences, can be made anew).
     */
    private var storedOverride: String?
        get() = AppPreferences.sharedPreferences().getString(PREF_BASE_URL_OVERRIDE, null)
        set(value) {
            AppPreferences.sharedPreferences().edit().putString(PREF_BASE_URL_OVERRIDE, value).apply()
        }

    /** Only the URLs added through the custom dialog; the built-in ones are never stored here. */
    private var baseUrlCustomOverrides: Set<String>? by Lazy {
        PreferenceStore.stringSetPreference(AppPreferences.preferenceStore, "pref_key_flap_base_url_custom_overrides_set")
    }

    /** Null means no override. */
    @JvmStatic
    fun getBaseUrlOverride(): String? = storedOverride

    /** Stores [url] as the base URL (null goes back to the default). */
    @JvmStatic
    fun setBaseUrlOverride(url: String?) {
        storedOverride = url
    }

    /** The base URL requests are sent to now. */
    @JvmStatic
    fun flapBaseUrl(): String = storedOverride ?: DEFAULT_BASE_URL

    @JvmStatic
    fun getBaseUrl(): String = flapBaseUrl()

    fun showBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val prefixItems = setOf("(Follow app default):\n$DEFAULT_BASE_URL")
        val customOverrideItems = baseUrlCustomOverrides ?: emptyList<String>()
        val suffixItems = listOf("(Add custom URL…)")
        val baseUrlOverrides =
            (prefixItems + customOverrideItems + DEFAULT_BASE_URLS + suffixItems).toTypedArray()
        // -1 (nothing checked) when the stored override is no longer among the items.
        var selectedIndex = if (storedOverride != null) baseUrlOverrides.indexOf(storedOverride) else 0
        MaterialAlertDialogBuilder(context).setUpperCaseTitle("Override Flap base URL")
            .setSingleChoiceItems(baseUrlOverrides, selectedIndex) { dialog, index: Int ->
                selectedIndex = index
                if (index == baseUrlOverrides.lastIndex) {
                    dialog.dismiss()
                    showCustomBaseUrlDialog(context, onBaseUrlChanged)
                }
            }
            .setPositiveButton(R.string.done_button) { _, _ ->
                val oldBaseUrl = flapBaseUrl()
                storedOverride = if (selectedIndex == 0) null else baseUrlOverrides.getOrNull(selectedIndex) ?: storedOverride
                if (oldBaseUrl != flapBaseUrl()) {
                    onBaseUrlChanged()
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setNeutralButton("Reset") { _, _ ->
                baseUrlCustomOverrides = null
                val oldBaseUrl = flapBaseUrl()
                storedOverride = null
                if (oldBaseUrl != flapBaseUrl()) {
                    onBaseUrlChanged()
                }
            }
            .show()
    }

    /** Adding a URL only extends the list; it is used once chosen in [showBaseUrlDialog]. */
    private fun showCustomBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
        val view = View.inflate(context, R.layout.dialog_edit_text, null)
        val editText = view.findViewById<EditText>(R.id.dialog_edit_text_input).apply {
            setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
            setText("https://", TextView.BufferType.EDITABLE)
            setSelection(text.length)
        }
        val dialog = MaterialAlertDialogBuilder(context).setUpperCaseTitle("Enter custom Flap base URL")
            .setView(view)
            .setPositiveButton(R.string.add_button) { _, _ ->
                val newOverride = editText.text.toString().trim()
                if (newOverride.toHttpUrlOrNull() == null) {
                    ViewUtils.showToast(context, "Custom Flap base URL is invalid!")
                } else if (newOverride !in DEFAULT_BASE_URLS) {
                    baseUrlCustomOverrides = (baseUrlCustomOverrides?.toMutableSet() ?: mutableSetOf()).apply {
                        add(newOverride)
                    }
                }
            }
            .setNegativeButton(R.string.cancel_button, null)
            .setOnDismissListener { showBaseUrlDialog(context, onBaseUrlChanged) }
            .create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
        editText.requestFocus()
    }
}
