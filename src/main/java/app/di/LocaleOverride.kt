/*
 * Manages an app-wide locale override, stored as a string such as "fr_FR" under one preference
 * key. A picker dialog lists the supported locales, any other override already set, and entries to
 * follow the system or type a custom value. A change is written through currentLocaleOverride and
 * reported via the callback. wrapContextWithLocale records the system locale first; if an override
 * is stored, it sets that override as the JVM default and returns a context configured for it.
 */
package app.di

import ads.setUpperCaseTitle
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import prefs.PreferenceStore
import ui.ViewUtils
import util.Lazy
import util.nullIfEmpty
import flipboard.core.R
import flipboard.service.AppPreferences
import java.util.Locale

object LocaleOverride {
    /**
     * Shown in this order in the picker. "en_US_beta" yields the same Locale as "en_US", because
     * readLocaleOverride uses only the first two parts.
     */
    private val SUPPORTED_LOCALES = arrayOf(
        "en_US_beta", "en_US", "en_CA", "en_UK", "en_AU", "fr_FR", "de_DE",
        "es_ES", "it_IT", "nl_NL", "pt_BR", "pt_PT", "ja_JP", "ko_KR",
        "zh_TW", "zh_HK", "zh_CN"
    )
    private const val PREF_ID = "locale_override"

    /**
     * System locale string as last recorded by wrapContextWithLocale; until that runs it is
     * "en_US".
     */
    private var currentLocale = Locale.US.toString()

    /**
     * Backed by the preference under PREF_ID, the same key readLocaleOverride reads; null means no
     * override.
     */
    var currentLocaleOverride: String? by Lazy { createLocalePreference() }
    private fun createLocalePreference() =
        with(PreferenceStore) { AppPreferences.sharedPreferences().stringPreference(PREF_ID) }

    /**
     * Prefers the override string and falls back to the recorded system locale string.
     */
    @JvmStatic
    fun getCurrentLocale() = currentLocaleOverride ?: currentLocale

    fun getSystemLocale() = currentLocale

    private fun readLocaleOverride(sharedPrefs: SharedPreferences): Locale? {
        val localeString = sharedPrefs.getString(PREF_ID, null)
        // Only the first two '_' parts are used: "en_US_beta" gives language "en" and country
        // "US".
        return localeString?.let {
            val split = localeString.split('_')
            Locale(split[0], split[1])
        }
    }

    /**
     * Reads the JVM default, which wrapContextWithLocale replaces with the stored override, so the
     * result reflects an applied override.
     */
    @JvmStatic
    fun isEnglishLocale(): Boolean = Locale.getDefault().language == Locale.ENGLISH.language

    fun showLocalePicker(context: Context, onLocaleOverrideChanged: () -> Unit) {
        val curLocaleOverride = currentLocaleOverride
        val localeOverrides = mutableListOf<String>()
        localeOverrides.add("(Follow system locale)")
        // An override outside the supported list is inserted at index 1 so it still appears and
        // can be shown as checked.
        if (curLocaleOverride != null && !SUPPORTED_LOCALES.contains(curLocaleOverride)) {
            localeOverrides.add(curLocaleOverride)
        }
        localeOverrides.addAll(SUPPORTED_LOCALES)
        localeOverrides.add("(Add custom…)")

        MaterialAlertDialogBuilder(context)
            .setUpperCaseTitle("Locale Override")
            .setSingleChoiceItems(
                localeOverrides.toTypedArray(),
                if (curLocaleOverride == null) {
                    // With no override, row 0, "(Follow system locale)", is checked.
                    0
                } else {
                    localeOverrides.indexOf(curLocaleOverride)
                }
            ) { dialog, which -> onLocaleOptionSelected(localeOverrides, context, onLocaleOverrideChanged, dialog, which) }
            .show()
    }

    private fun onLocaleOptionSelected(
        localeOverrides: MutableList<String>,
        context: Context,
        onLocaleOverrideChanged: () -> Unit,
        dialog: DialogInterface,
        which: Int
    ) {
        // which indexes the list built in showLocalePicker, so the sentinel labels compared below
        // must match the ones added there.
        val newLocaleOverride = localeOverrides.get(which)
        if (newLocaleOverride == "(Add custom…)") {
            val dialogView = View.inflate(context, R.layout.dialog_edit_text, null)
            val editText = dialogView.findViewById<EditText>(R.id.dialog_edit_text_input)

            val customDialog =
                MaterialAlertDialogBuilder(context)
                    .setUpperCaseTitle("Enter custom locale override")
                    .setView(dialogView)
                    .setPositiveButton(R.string.ok_button) { editTextDialog, _ ->
                        val newCustom = editText.text.toString()
                            .trim()
                        var resultLocale: String? = null
                        newCustom.nullIfEmpty()?.let {
                            val splitIndex = newCustom.split("_")
                            // A single part is expanded to language_LANGUAGE, so "de" becomes
                            // "de_DE". Input with an underscore, such as "en_GB", is kept as
                            // typed.
                            if (splitIndex.size == 1) {
                                resultLocale = "${splitIndex[0]}_${splitIndex[0].uppercase()}"
                            } else {
                                resultLocale = newCustom
                            }
                        }
                        // Empty input leaves resultLocale null and reopens the picker, as Cancel
                        // does.
                        if (resultLocale == null) {
                            showLocalePicker(context, onLocaleOverrideChanged)
                        } else if (currentLocaleOverride != resultLocale) {
                            currentLocaleOverride = resultLocale
                            onLocaleOverrideChanged()
                        }

                    }
                    .setNegativeButton(R.string.cancel_button) { _, _ ->
                        showLocalePicker(context, onLocaleOverrideChanged)
                    }.create()

            // Asks for the keyboard to show with the dialog so the text field is ready for typing.
            customDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            customDialog.show()
            editText.requestFocus()
        } else if (newLocaleOverride == "(Follow system locale)") {
            // The callback fires only on a real change. Picking the current value, or following
            // the system when no override is set, does nothing.
            if (currentLocaleOverride != null) {
                currentLocaleOverride = null
                onLocaleOverrideChanged()
            }
        } else if (currentLocaleOverride != newLocaleOverride) {
            currentLocaleOverride = newLocaleOverride
            onLocaleOverrideChanged()
        }
        // Dismisses the picker in every branch, including after the custom-entry dialog has been
        // opened over it.
        dialog.dismiss()
    }

    @JvmStatic
    fun wrapContextWithLocale(context: Context, sharedPreferences: SharedPreferences, saveSystemLocale: Boolean = true): Context {
        // Don't need to use effective current locale in here because we want to keep a true reference to the system locale.
        if (saveSystemLocale) {
            // Read from the incoming context before any override is applied, so getSystemLocale
            // keeps the device locale.
            currentLocale = ViewUtils.getLocale(context.resources.configuration).toString()
        }

        var resultContext = context
        // Without a stored override the original context is returned unchanged. With one, a new
        // configuration context is built and the process default locale changes too.
        readLocaleOverride(sharedPreferences)?.let { locale ->
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            resultContext = context.createConfigurationContext(config)
        }

        return resultContext
    }
}
