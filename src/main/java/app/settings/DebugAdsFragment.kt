/*
 * Builds a debug screen of ad overrides in two categories, Flint and GAM. Checkbox rows persist
 * their own keys in the flipboard_settings file. The other rows change override values through
 * FlintOverrides or AdUnitOverrides dialogs and refresh their summaries from the dialog callback.
 * A shared-preferences listener, added in onCreate and removed in onDestroy, keeps the ad unit
 * picker's summary current when its override key changes.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.service.AppPreferences
import flipboard.service.FlintOverrides
import flipboard.service.AdUnitOverrides as GamOverrides

class DebugAdsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?,
    ) {
        // Must be set before any rows are created and attached, so the checkbox keys below read
        // and write that file rather than the default one.
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)
        addFlintCategory(context, screen)
        addGamCategory(context, screen)
        preferenceScreen = screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered for the whole fragment lifetime, not only while visible, and paired with the
        // removal in onDestroy.
        AppPreferences.sharedPreferences().registerOnSharedPreferenceChangeListener(prefsListener)
    }

    override fun onDestroy() {
        AppPreferences.sharedPreferences().unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.onDestroy()
    }

    /**
     * Held in a field because SharedPreferences keeps change listeners only weakly. Only the
     * override key is handled, and the update is skipped while findPreference returns null before
     * the screen exists.
     */
    private val prefsListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            when (key) {
                "pref_key_gam_unit_id_override" -> {
                    findPreference<Preference>("pref_key_ad_unit_id_override_picker")?.summary = GamOverrides.overrideSummary
                }
            }
        }

    private fun addFlintCategory(
        context: Context,
        screen: PreferenceScreen,
    ) {
        val category =
            PreferenceCategory(context).apply {
                setTitle("Flint")
                setIconSpaceReserved(false)
            }
        screen.addPreference(category)
        category.addPreference(
            Preference(context).apply {
                setTitle("Ad override")
                summary = getAdOverrideValue()
                setOnPreferenceClickListener {
                    FlintOverrides.showAdOverrideDialog(context) {
                        // this@apply names the row being built, so its summary refreshes once the
                        // dialog reports back.
                        this@apply.summary = getAdOverrideValue()
                    }
                    true
                }
                setIconSpaceReserved(false)
            },
        )
        category.addPreference(
            Preference(context).apply {
                setTitle("Order override")
                summary = getOrderOverrideValue()
                setOnPreferenceClickListener {
                    FlintOverrides.showOrderOverrideDialog(context) {
                        this@apply.summary = getOrderOverrideValue()
                    }
                    true
                }
                setIconSpaceReserved(false)
            },
        )
    }

    /**
     * A null override shows as the placeholder text; the two helpers below do the same.
     */
    private fun getAdOverrideValue() = FlintOverrides.adOverride ?: "(No override)"

    private fun getOrderOverrideValue() = FlintOverrides.orderOverride ?: "(No override)"

    private fun getPreRollOverrideValue() = GamOverrides.prerollUnitIdOverride ?: "(No override)"

    private fun addGamCategory(
        context: Context,
        screen: PreferenceScreen,
    ) {
        val category =
            PreferenceCategory(context).apply {
                setTitle("GAM")
                setIconSpaceReserved(false)
            }
        screen.addPreference(category)
        category.addPreference(
            CheckBoxPreference(context).apply {
                key = "pref_key_enable_dfp_direct_request"
                setTitle("Enable GAM direct request")
                // Unchecked until the user changes it; the stored value lives under the key above.
                setDefaultValue(false)
                setIconSpaceReserved(false)
            },
        )
        category.addPreference(
            CheckBoxPreference(context).apply {
                key = "pref_key_enable_dfp_debug_menu_in_toolbar"
                setTitle("Enable GAM debug menu in Toolbar overflow")
                // Keeps the row's view looking enabled even if the preference itself is disabled.
                setShouldDisableView(false)
                setDefaultValue(false)
                // Returning true lets the new value be stored. The dialog only offers a restart,
                // e.g. checking the box titles it GAM debug menu enabled.
                setOnPreferenceChangeListener { _, newValue ->
                    AppRestarter.showRestartDialog(context, "GAM debug menu " + if (newValue == true) "enabled" else "disabled")
                    true
                }
                setIconSpaceReserved(false)
            },
        )
        category.addPreference(
            Preference(context).apply {
                key = "pref_key_ad_unit_id_override_picker"
                // Not persistent: the key exists only so prefsListener can find this row. Tapping
                // it hands the fragment name below to the hosting activity to open.
                isPersistent = false
                title = "GAM Ad Unit ID Override"
                summary = GamOverrides.overrideSummary
                fragment = AdUnitOverridePickerFragment::class.java.name
                setIconSpaceReserved(false)
            },
        )
        category.addPreference(
            Preference(context).apply {
                setTitle("Pre-roll Ad Unit ID Override")
                summary = getPreRollOverrideValue()
                setOnPreferenceClickListener {
                    GamOverrides.showPrerollAdOverrideDialog(context) {
                        this@apply.summary = getPreRollOverrideValue()
                    }
                    true
                }
                setIconSpaceReserved(false)
            },
        )
    }

    companion object
}
