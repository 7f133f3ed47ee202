/*
 * Holds debug overrides for ad unit IDs, a pre-roll unit ID and an FLCPM value, each read and
 * written through a preference in AppPreferences.preferenceStore, and shows dialogs that edit
 * them. Every dialog inflates the same edit-text layout, writes the preference from a button
 * handler and then runs the caller's callback so the caller can react. The custom unit ID dialog
 * only adds to a stored set and never picks the active override.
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
import flipboard.core.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import util.Lazy
import util.nullIfBlank
import util.nullIfEmpty

object AdUnitOverrides {
  /**
   * The ID and its display name are separate preferences; overrideSummary shows them together.
   */
  var unitIdOverride: String? by Lazy {
    PreferenceStore.stringPreference(AppPreferences.preferenceStore, "pref_key_gam_unit_id_override")
  }
  var unitIdOverrideName: String? by Lazy {
    PreferenceStore.stringPreference(AppPreferences.preferenceStore, "pref_key_gam_unit_id_override_name")
  }
  var prerollUnitIdOverride: String? by Lazy {
    PreferenceStore.stringPreference(AppPreferences.preferenceStore, "pref_key_preroll_ad_unit_id_override")
  }
  /**
   * Read as a whole set, so callers change it by assigning a new set, as showCustomUnitIdDialog
   * does, rather than by mutating the set they read.
   */
  var unitIdCustomOverrides: Set<String>? by Lazy {
    PreferenceStore.stringSetPreference(AppPreferences.preferenceStore, "pref_key_gam_unit_id_custom_overrides_set")
  }

  var flcpmOverride: String? by Lazy {
    PreferenceStore.stringPreference(AppPreferences.preferenceStore, "pref_key_flcpm_override")
  }

  /**
   * Name first, then ID, skipping whichever is null: name A with ID B gives A and B on two lines,
   * and ID B alone gives just B. When neither is set, nullIfEmpty's null falls through to the
   * fixed text.
   */
  val overrideSummary: String
    get() = listOfNotNull(unitIdOverrideName, unitIdOverride)
      .nullIfEmpty()
      ?.joinToString("\n") ?: "(No override)"

  fun showCustomUnitIdDialog(context: Context, onCustomUnitIdAdded: () -> Unit) {
    val view = View.inflate(context, R.layout.dialog_edit_text, null)
    val editText = view.findViewById<EditText>(R.id.dialog_edit_text_input)
    // The prefix is prefilled and the cursor is placed after it, so the user only types the rest
    // of the ID.
    val text = "/NETWORK_CODE/"
    editText.setText(text, TextView.BufferType.EDITABLE)
    editText.setSelection(editText.text.length)
    val dialog = MaterialAlertDialogBuilder(context).setUpperCaseTitle("Enter custom GAM unit ID")
      .setView(view)
      .setPositiveButton(R.string.add_button) { _, _ ->
        val newOverride = editText.text.toString().trim().replace(" ", "")
        // The entry has outer whitespace trimmed and every inner space removed, so " /1/a b "
        // becomes "/1/ab". The stored set is copied into a mutable one before adding.
        val customOverrides = unitIdCustomOverrides?.toMutableSet() ?: mutableSetOf()
        // A duplicate is ignored: nothing is written and the callback is not run.
        if (newOverride !in customOverrides) {
          customOverrides.add(newOverride)
          // Assigning the copied set is the step that writes the preference.
          unitIdCustomOverrides = customOverrides
          onCustomUnitIdAdded()
        }
      }
      .setNegativeButton(R.string.cancel_button, null)
      .create()
    // The keyboard is requested before show() so it opens with the dialog, and focus is requested
    // after show() so the field in the shown window takes it.
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    dialog.show()
    editText.requestFocus()
  }

  fun showPrerollAdOverrideDialog(context: Context, onPrerollAdOverrideChanged: () -> Unit) {
    val view = View.inflate(context, R.layout.dialog_edit_text, null)
    val editText = view.findViewById<EditText>(R.id.dialog_edit_text_input)
      .apply {
        // The current value, or empty text when null, is fully selected so typing replaces it.
        setText(prerollUnitIdOverride)
        selectAll()
      }
    val dialog = MaterialAlertDialogBuilder(context).setUpperCaseTitle("Enter pre-roll ad override")
      .setView(view)
      .setPositiveButton(R.string.confirm_button) { _, _ ->
        val newOverride = editText.text.toString().trim().nullIfBlank()
        // A blank entry becomes null, which clears the override. The preference and the callback
        // are touched only when the value differs, so confirming an unchanged value does nothing.
        if (prerollUnitIdOverride != newOverride) {
          prerollUnitIdOverride = newOverride
          onPrerollAdOverrideChanged()
        }
      }
      .setNegativeButton(R.string.cancel_button, null)
      .setNeutralButton(R.string.remove_button) { _, _ ->
        prerollUnitIdOverride = null
        // Remove always runs the callback, even when no override was set.
        onPrerollAdOverrideChanged()
      }
      .create()
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    dialog.show()
    editText.requestFocus()
  }

  fun showFlcpmOverrideDialog(context: Context, onFlcpmOverrideChanged: () -> Unit) {
    val view = View.inflate(context, R.layout.dialog_edit_text, null)
    val editText = view.findViewById<EditText>(R.id.dialog_edit_text_input)
      .apply {
        // Asks for a numeric keyboard; the value is still stored as a string.
        setRawInputType(InputType.TYPE_CLASS_NUMBER)
        setText(flcpmOverride)
        selectAll()
      }
    val dialog = MaterialAlertDialogBuilder(context).setUpperCaseTitle("Enter FLCPM override")
      .setView(view)
      .setPositiveButton(R.string.confirm_button) { _, _ ->
        val newOverride = editText.text.toString().trim().nullIfBlank()
        // Same change check as the pre-roll dialog: blank clears, and an unchanged value skips the
        // callback.
        if (flcpmOverride != newOverride) {
          flcpmOverride = newOverride
          onFlcpmOverrideChanged()
        }
      }
      .setNegativeButton(R.string.cancel_button, null)
      .setNeutralButton(R.string.remove_button) { _, _ ->
        flcpmOverride = null
        onFlcpmOverrideChanged()
      }
      .create()
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
    dialog.show()
    editText.requestFocus()
  }

}
