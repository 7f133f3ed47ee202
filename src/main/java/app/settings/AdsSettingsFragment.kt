/*
 * Builds an ads debug settings screen in code: a master ads switch, then General, Flint, GAM and
 * Amazon categories, each disabled while that switch is off. Keyed switches and lists persist to
 * the "flipboard_settings" preference file. Plain rows show current override values from
 * AdUnitOverrides or FlintOverrides and open their dialogs, refreshing the summary in each
 * dialog's callback. A shared-preferences listener, registered in onCreate and removed in
 * onDestroy, keeps the GAM ad unit picker's summary in step with the stored override. Several
 * toggles offer an app restart through AppRestarter after their value changes.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.AdUnitOverrides
import flipboard.service.AppPreferences
import flipboard.service.AppSettings
import flipboard.service.FlintOverrides
import prefs.PreferenceStore
import ui.ViewUtils
import utils.StringUtils
import util.Lazy

class AdsSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Held in a field for the fragment's lifetime, since SharedPreferences keeps registered
     * listeners only weakly. Only the GAM override key is handled; any other key falls through the
     * when and is ignored.
     */
    private val preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        when (key) {
            "pref_key_gam_unit_id_override" -> {
                // The safe call skips the update if the screen has no such row, and the summary is
                // re-read from AdUnitOverrides rather than taken from the changed value.
                findPreference<Preference>("pref_key_ad_unit_id_override_picker")?.summary =
                    AdUnitOverrides.overrideSummary
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // PreferenceFragmentCompat.onCreate has already run onCreatePreferences at this point, so
        // the picker row exists before the first change can arrive.
        AppPreferences.getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceListener)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, pairing with the registration in onCreate so no
        // later change reaches a destroyed fragment.
        AppPreferences.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceListener)
        super.onDestroy()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Set before any preference is built, so keyed preferences read and store their values in
        // this file once attached.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        // Master switch, added to the screen before any category so that each category can use its
        // key as a dependency; with no stored value it starts on.
        SwitchPreferenceCompat(context).apply {
            key = "pref_key_enable_ads"
            title = "Enable ads"
            summary = "(currently only applies to Flipping UI)"
            setDefaultValue(true)
            isIconSpaceReserved = false
        }.also(screen::addPreference)

        // Attaches the screen before the categories are built, so each category sits in a managed
        // hierarchy when its dependency key is looked up.
        preferenceScreen = screen

        // Categories appear in call order: General, Flint, GAM, Amazon.
        addGeneralPreferences(context, screen)
        addFlintPreferences(context, screen)
        addGamPreferences(context, screen)
        addAmazonPreferences(context, screen)
    }

    private fun addGamPreferences(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "GAM"
            isIconSpaceReserved = false
        }.also {
            // Added to the screen before the dependency is set, because setting a dependency looks
            // the key up in the attached hierarchy; while the master switch is off, this category
            // and all its rows are disabled.
            screen.addPreference(it)

            // Disable the ad setting if ads are disabled.
            it.dependency = "pref_key_enable_ads"

            // Enable setting
            SwitchPreferenceCompat(context).apply {
                key = "pref_key_enable_dfp_direct_request"
                title = "Enable GAM direct request"
                setSummary("(skips requesting ad from Flint)")
                setDefaultValue(false)
                isIconSpaceReserved = false
            }.also(it::addPreference)

            // Enable debug setting
            SwitchPreferenceCompat(context).apply {
                key = "pref_key_enable_dfp_debug_menu_in_toolbar"
                title = "Enable GAM debug menu in Toolbar overflow"
                // Keeps this row's view drawn as enabled even while the category is disabled by
                // the master switch; the preference itself still follows the dependency.
                setShouldDisableView(false)
                setDefaultValue(false)
                // Returning true lets the new value be saved, and the dialog only reports it.
                // newValue arrives as Any?, so the message says "enabled" only for a Boolean true.
                onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    AppRestarter.showRestartDialog(
                        context,
                        "GAM debug menu ${if (newValue == true) "enabled" else "disabled"}"
                    )
                    true
                }
                isIconSpaceReserved = false
            }.also(it::addPreference)

            // Ad unit override picker
            Preference(context).apply {
                key = "pref_key_ad_unit_id_override_picker"
                // Not persisted: the key exists only so preferenceListener can find this row and
                // refresh its summary.
                isPersistent = false
                title = "GAM Ad Unit ID Override"
                summary = AdUnitOverrides.overrideSummary
                // Tapping opens AdUnitOverridePickerFragment by class name through the host's
                // fragment-start handling rather than a click listener.
                fragment = AdUnitOverridePickerFragment::class.java.name
                isIconSpaceReserved = false
            }.also(it::addPreference)

            // Pre-roll ad
            Preference(context).apply {
                title = "Pre-roll Ad Unit ID Override"
                // The summary is a snapshot taken when the screen is built; the dialog callback
                // re-reads it after an edit, and returning true marks the click as handled.
                summary = getPrerollOverride()
                onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
                    AdUnitOverrides.showPrerollAdOverrideDialog(context) {
                        this.summary = getPrerollOverride()
                    }
                    true
                }
                isIconSpaceReserved = false
            }.also(it::addPreference)

            // FLCPM Override
            Preference(context).apply {
                title = "FLCPM Override"
                // Same snapshot-and-refresh pattern as the pre-roll row, backed by
                // AdUnitOverrides.flcpmOverride.
                summary = getFlcpmOverride()
                onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
                    AdUnitOverrides.showFlcpmOverrideDialog(context) {
                        this.summary = getFlcpmOverride()
                    }
                    true
                }
                isIconSpaceReserved = false
            }.also(it::addPreference)
        }
    }

    private fun addGeneralPreferences(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "General"
            isIconSpaceReserved = false
        }.also {
            // Same attach-then-depend order as in addGamPreferences.
            screen.addPreference(it)

            // Disable the ad setting if ads are disabled.
            it.dependency = "pref_key_enable_ads"

            // Enable ad fetch toast
            SwitchPreferenceCompat(context).apply {
                key = "pref_key_enable_ad_fetch_toast"
                title = "Enable ad fetch toast"
                setDefaultValue(false)
                isIconSpaceReserved = false
            }.also(it::addPreference)

            // Ad Prep Override
            ListPreference(context).apply {
                key = "pref_key_ad_prep_override_flipping"
                title = "Ad Prep Override (Flipping)"
                // SimpleSummaryProvider shows the label paired with the stored value, so while the
                // default "-1" is stored the summary reads the first, no-override label.
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Ad Prep Override (Flipping)"
                // The default in the first label is read from AppSettings once, when the screen is
                // built; for example, an adPrep of 3 gives "(No override, default: 3)" until the
                // screen is rebuilt.
                entries = arrayOf(
                    "(No override, default: ${AppSettings.getInstance().adPrep})",
                    "0",
                    "1",
                    "2",
                    "3",
                    "4",
                    "5",
                    "6",
                    "7",
                    "8",
                    "9"
                )

                // Paired with the entries by index: "-1" means no override, and choosing "4"
                // stores the string "4".
                entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
                // A String default, because ListPreference stores its value as a String; it
                // selects the no-override entry on first use.
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also(it::addPreference)

            // Ad Prep Override
            ListPreference(context).apply {
                // Same shape as the Flipping row, stored under its own key, with the label showing
                // AppSettings.adPrepNGL.
                key = "pref_key_ad_prep_override_ngl"
                title = "Ad Prep Override (NGL)"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Ad Prep Override (NGL)"
                entries = arrayOf(
                    "(No override, default: ${AppSettings.getInstance().adPrepNGL})",
                    "0",
                    "1",
                    "2",
                    "3",
                    "4",
                    "5",
                    "6",
                    "7",
                    "8",
                    "9"
                )
                entryValues = arrayOf("-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also(it::addPreference)

            // Ad Insertion Range Override
            ListPreference(context).apply {
                key = "pref_key_ad_insertion_range_override_flipping"
                title = "Ad Insertion Range Override (Flipping)"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Ad Insertion Range Override (Flipping)"
                // Raises the shown default to at least 1 to match the choices 1 to 5, so an
                // adInsertionRange of 0 is displayed as 1; only the label changes, and no override
                // is still stored as "-1".
                val insertionRange = AppSettings.getInstance().adInsertionRange.coerceAtLeast(1)
                entries = arrayOf(
                    "(No override, default: $insertionRange)",
                    "1",
                    "2",
                    "3",
                    "4",
                    "5"
                )
                entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also(it::addPreference)

            // Ad Insertion Range Override
            ListPreference(context).apply {
                key = "pref_key_ad_insertion_range_override_ngl"
                title = "Ad Insertion Range Override (NGL)"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Ad Insertion Range Override (NGL)"
                // Same as the Flipping range row, using adInsertionRangeNGL.
                val insertionRange = AppSettings.getInstance().adInsertionRangeNGL.coerceAtLeast(1)
                entries = arrayOf(
                    "(No override, default: $insertionRange)",
                    "1",
                    "2",
                    "3",
                    "4",
                    "5"
                )
                entryValues = arrayOf("-1", "1", "2", "3", "4", "5")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also(it::addPreference)

            // Ad Fetch Report Url
            Preference(context).apply {
                title = "Copy the last ad report's S3 url"
                // Read once at build time and not refreshed while the screen is open; the click
                // handler reads the property again.
                summary = lastAdReportUrl
                isIconSpaceReserved = false
                onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
                    val lastUrl = lastAdReportUrl
                    if (lastUrl != null) {
                        val text = StringUtils.nullIfEmpty(lastUrl)
                        if (text != null) {
                            ViewUtils.copyToClipboard(context, text)
                        }
                    }
                    true
                }
            }.also(it::addPreference)
        }
    }

    private fun addAmazonPreferences(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "Amazon"
            isIconSpaceReserved = false
        }.also {
            screen.addPreference(it)

            // Disable the ad setting if ads are disabled.
            it.dependency = "pref_key_enable_ads"

            SwitchPreferenceCompat(context).apply {
                key = "pref_key_enable_amazon_aps_test_mode"
                title = "Enable Amazon ads test mode"
                setDefaultValue(false)
                // As with the GAM debug switch, the value is always saved, and the restart dialog
                // only reports the new state.
                onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    AppRestarter.showRestartDialog(
                        context,
                        "Test mode ${if (newValue == true) "enabled" else "disabled"}"
                    )
                    true
                }
                isIconSpaceReserved = false
            }.also(it::addPreference)
        }
    }

    private fun addFlintPreferences(context: Context, screen: PreferenceScreen) {
        PreferenceCategory(context).apply {
            title = "Flint"
            isIconSpaceReserved = false
        }.also {
            screen.addPreference(it)

            // Disable the ad setting if ads are disabled.
            it.dependency = "pref_key_enable_ads"

            // Flint environment
            Preference(context).apply {
                title = "Flint base URL"
                summary = FlintOverrides.activeBaseUrl
                onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
                    FlintOverrides.showBaseUrlDialog(context) {
                        // Unlike the other override rows, a change here also offers a restart,
                        // after the summary has been refreshed.
                        this.summary = FlintOverrides.activeBaseUrl
                        AppRestarter.showRestartDialog(context, "Flint base URL changed")
                    }
                    true
                }
                isIconSpaceReserved = false
            }.also(it::addPreference)

            // Ad to return
            Preference(context).apply {
                title = "Ad override"
                // Falls back to "(No override)" through getAdOverride when FlintOverrides holds no
                // value; the order row below works the same way.
                summary = getAdOverride()
                onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
                    FlintOverrides.showAdOverrideDialog(context) {
                        this.summary = getAdOverride()
                    }
                    true
                }
                isIconSpaceReserved = false
            }.also(it::addPreference)

            // Order to return
            Preference(context).apply {
                title = "Order override"
                summary = getOrderOverride()
                onPreferenceClickListener = Preference.OnPreferenceClickListener { _ ->
                    FlintOverrides.showOrderOverrideDialog(context) {
                        this.summary = getOrderOverride()
                    }
                    true
                }
                isIconSpaceReserved = false
            }.also(it::addPreference)

            // Frequency cap for persistent video ads
            ListPreference(context).apply {
                key = "pref_key_persistent_video_ad_frequency_cap_override"
                title = "Persistent Video Ad Frequency Cap Override"
                summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
                dialogTitle = "Persistent Video Ad Frequency Cap Override"
                // Read once at build time for the no-override label, which shows it in seconds.
                val showPersistentVideoTimeoutSeconds =
                    AppSettings.getInstance().showPersistentVideoTimeoutSeconds
                entries = arrayOf(
                    "(No override, default: ${showPersistentVideoTimeoutSeconds}s)",
                    "Disable frequency cap",
                    "30 seconds",
                    "1 minute (60s)",
                    "5 minutes (300s)",
                    "1 hour (3600s)",
                )
                // Seconds, paired by index with the labels: "-1" keeps the AppSettings value and
                // "0" disables the cap; choosing "5 minutes (300s)" stores "300".
                entryValues = arrayOf("-1", "0", "30", "60", "300", "3600")
                setDefaultValue("-1")
                isIconSpaceReserved = false
            }.also(it::addPreference)
        }
    }

    companion object Companion {
        /**
         * Used by the report-URL row both for its summary and again at click time, through the
         * Lazy delegate over the "last_ad_report_url" string preference.
         */
        var lastAdReportUrl: String? by Lazy {
            PreferenceStore.stringPreference(AppPreferences.getSharedPreferences(), "last_ad_report_url")
        }

        /**
         * Each of these getters turns a null override into "(No override)", so a row's summary
         * shows that text rather than staying empty.
         */
        private fun getOrderOverride(): String {
            return FlintOverrides.orderOverride ?: "(No override)"
        }

        private fun getPrerollOverride(): String {
            return AdUnitOverrides.prerollUnitIdOverride ?: "(No override)"
        }

        private fun getFlcpmOverride(): String {
            return AdUnitOverrides.flcpmOverride ?: "(No override)"
        }

        private fun getAdOverride(): String {
            return FlintOverrides.adOverride ?: "(No override)"
        }
    }
}
