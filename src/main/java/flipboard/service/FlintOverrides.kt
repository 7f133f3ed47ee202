/*
 * Keeps debug overrides for the Flint ad server: which base URL requests go to, custom base URLs
 * the user has added, and ad and order override strings, each held in a preference. activeBaseUrl
 * resolves the base URL and falls back to the default when no override is stored.
 * showBaseUrlDialog lists the choices, and its last item opens showCustomBaseUrlDialog. That
 * dialog validates and stores a new URL and, when it closes, reopens the list so the new entry
 * shows up. The ad and order dialogs edit single strings and run the caller's callback only on a
 * change or a removal.
 */
package flipboard.service

import ads.setUpperCaseTitle
import android.content.Context
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import prefs.PreferenceStore
import ui.ViewUtils
import flipboard.core.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import util.Lazy
import util.nullIfBlank
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Debug overrides for requests sent to the Flint ad server. */
object FlintOverrides {
  @JvmStatic
  val DEFAULT_BASE_URL = "https://ad-host.example"

  /**
   * Built-in choices, kept in order; the custom dialog never stores a URL equal to one of these.
   */
  private val DEFAULT_BASE_URLS = linkedSetOf(
    DEFAULT_BASE_URL,
    "https://ad-beta.host.example")

  /**
   * Null means follow DEFAULT_BASE_URL; a stored value is the exact string picked from the list.
   */
  private var baseUrlOverride: String? by Lazy {
    PreferenceStore.stringPreference(AppPreferences.preferenceStore, "pref_key_flint_base_url_override")
  }
  private var baseUrlCustomOverrides: Set<String>? by Lazy {
    PreferenceStore.stringSetPreference(AppPreferences.preferenceStore, "pref_key_flint_base_url_custom_overrides_set")
  }
  var adOverride: String? by Lazy {
    PreferenceStore.stringPreference(AppPreferences.preferenceStore, "ad_override")
  }
  var orderOverride: String? by Lazy {
    PreferenceStore.stringPreference(AppPreferences.preferenceStore, "order_override")
  }

  @JvmStatic
  val activeBaseUrl: String
    get() = baseUrlOverride ?: DEFAULT_BASE_URL

  fun showBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
    val prefixItems =
      setOf("(Follow app default):\n$DEFAULT_BASE_URL")
    val customOverrideItems = baseUrlCustomOverrides ?: emptyList<String>()
    val suffixItems = listOf("(Add custom URL…)")
    // Collected into a set: duplicates are dropped, insertion order is kept
    val baseUrlOverrides =
      (prefixItems + customOverrideItems + DEFAULT_BASE_URLS + suffixItems).toTypedArray()
    // With one custom URL C, the list is the label, C, the default, the beta host and then the add
    // item, so index 0 means follow the default and lastIndex means add. A stored override that is
    // missing from the list gives -1, which leaves no item checked.
    var selectedIndex = if (baseUrlOverride != null) baseUrlOverrides.indexOf(baseUrlOverride) else 0
    MaterialAlertDialogBuilder(context).setUpperCaseTitle("Override Flint base URL")
      .setSingleChoiceItems(baseUrlOverrides, selectedIndex) { dialog, index: Int ->
        selectedIndex = index
        // Show additional dialog for "(Add custom URL…)" item instead of selecting it
        if (index == baseUrlOverrides.lastIndex) {
          // Dismiss before showing custom option dialog
          dialog.dismiss()
          // The custom dialog reopens this list when it closes and passes the same callback along.
          showCustomBaseUrlDialog(context, onBaseUrlChanged)
        }
      }
      .setPositiveButton(R.string.done_button) { _, _ ->
        val oldActiveBaseUrl = activeBaseUrl
        // Index 0 stores null rather than the URL shown in its label, so the app keeps following
        // DEFAULT_BASE_URL.
        baseUrlOverride = if (selectedIndex == 0) null else baseUrlOverrides.getOrNull(selectedIndex)
        val newActiveBaseUrl = activeBaseUrl
        // Compares resolved URLs, not stored values. Picking the default host explicitly while no
        // override is set stores that string, but the active URL stays the same, so the callback
        // is not run.
        if (oldActiveBaseUrl != newActiveBaseUrl) {
          onBaseUrlChanged()
        }
      }
      .setNegativeButton(R.string.cancel_button, null)
      .setNeutralButton("Reset") { _, _ ->
        // Clear known custom base URLs
        baseUrlCustomOverrides = null
        // Clear chosen base URL
        val oldActiveBaseUrl = activeBaseUrl
        // The callback runs only if an override other than the default had been active.
        baseUrlOverride = null
        val newActiveBaseUrl = activeBaseUrl
        if (oldActiveBaseUrl != newActiveBaseUrl) {
          onBaseUrlChanged()
        }
      }
      .show()
  }

  private fun showCustomBaseUrlDialog(context: Context, onBaseUrlChanged: () -> Unit) {
    val view = View.inflate(context, R.layout.dialog_edit_text, null)
    val editText = view.findViewById<EditText>(R.id.dialog_edit_text_input).apply {
      // Requests a URI-style keyboard.
      setRawInputType(InputType.TYPE_TEXT_VARIATION_URI)
      setText("https://.host.example", TextView.BufferType.EDITABLE)
      // Put cursor right after the scheme, before the domain
      setSelection("https://".length)
    }
    // Whether the user adds, cancels or enters an invalid URL, the dismiss listener reopens the
    // base URL list, now with any added entry.
    val dialog = MaterialAlertDialogBuilder(context).setUpperCaseTitle("Enter custom Flint base URL")
      .setView(view)
      .setPositiveButton(R.string.add_button) { _, _ ->
        val newOverride = editText.text.toString().trim()
        // Parsing with OkHttp rejects text that is not a valid http or https URL; such input only
        // shows a toast and stores nothing.
        val baseUrl = newOverride.toHttpUrlOrNull()
        if (baseUrl == null) {
          ViewUtils.showToast(context, "Custom Flint base URL is invalid!")
        } else if (newOverride !in DEFAULT_BASE_URLS) {
          // Adding only extends the custom list and does not select the new URL; an entry already
          // present leaves the set unchanged.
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

  fun showAdOverrideDialog(context: Context, onAdOverrideChanged: () -> Unit) {
    val view = View.inflate(context, R.layout.dialog_edit_text, null)
    val editText = view.findViewById<EditText>(R.id.dialog_edit_text_input)
      .apply {
        // Prefilled with the current value, fully selected so typing replaces it.
        setText(adOverride)
        selectAll()
      }
    val dialog = MaterialAlertDialogBuilder(context).setUpperCaseTitle("Enter ad override")
      .setView(view)
      .setPositiveButton(R.string.confirm_button) { _, _ ->
        val newOverride = editText.text.toString().trim().nullIfBlank()
        // A blank entry clears the override; the preference and the callback are touched only when
        // the stored value actually changes.
        if (adOverride != newOverride) {
          adOverride = newOverride
          onAdOverrideChanged()
        }
      }
      .setNegativeButton(R.string.cancel_button, null)
      .setNeutralButton(R.string.remove_button) { _, _ ->
        adOverride = null
        // Remove always runs the callback, even if nothing was set.
        onAdOverrideChanged()
      }
      .create()
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    dialog.show()
    editText.requestFocus()
  }

  fun showOrderOverrideDialog(context: Context, onOrderOverrideChanged: () -> Unit) {
    val view = View.inflate(context, R.layout.dialog_edit_text, null)
    val editText = view.findViewById<EditText>(R.id.dialog_edit_text_input)
      .apply {
        // Asks for a numeric keyboard; the override is still kept as a string.
        setRawInputType(InputType.TYPE_CLASS_NUMBER)
        setText(orderOverride)
        selectAll()
      }
    val dialog = MaterialAlertDialogBuilder(context).setUpperCaseTitle("Enter order override")
      .setView(view)
      .setPositiveButton(R.string.confirm_button) { _, _ ->
        val newOverride = editText.text.toString().trim().nullIfBlank()
        // Same rule as the ad override: blank clears, and confirming an unchanged value does
        // nothing.
        if (orderOverride != newOverride) {
          orderOverride = newOverride
          onOrderOverrideChanged()
        }
      }
      .setNegativeButton(R.string.cancel_button, null)
      .setNeutralButton(R.string.remove_button) { _, _ ->
        orderOverride = null
        onOrderOverrideChanged()
      }
      .create()
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    dialog.show()
    editText.requestFocus()
  }

}
