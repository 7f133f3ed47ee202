package app.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import flipboard.preference.RadioButtonPreference
import flipboard.service.AdUnitOverrides

/**
 * Picks the GAM ad unit that every ad request is sent to instead of the one the ad server names:
 * no override, one of the ad network's public test units, or a unit added by hand. The choice is
 * stored in [AdUnitOverrides] (ID and name); the screens that open this one show it as summary.
 */
class AdUnitOverridePickerFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
        buildChoices(preferenceScreen)
    }

    private fun buildChoices(screen: PreferenceScreen) {
        val context = requireContext()
        screen.removeAll()
        val current = AdUnitOverrides.unitIdOverride
        val choices = mutableListOf<RadioButtonPreference>()

        fun addChoice(parent: PreferenceCategory?, title: String, unitId: String?, name: String?) {
            val choice = RadioButtonPreference(context).apply {
                setTitle(title)
                summary = unitId
                isChecked = unitId == current
                isIconSpaceReserved = false
                setOnPreferenceClickListener {
                    choices.filter { it !== this }.forEach { it.isChecked = false }
                    AdUnitOverrides.unitIdOverrideName = name
                    AdUnitOverrides.unitIdOverride = unitId
                    true
                }
            }
            choices.add(choice)
            (parent ?: screen).addPreference(choice)
        }

        addChoice(null, "(No override)", null, null)

        val testUnits = PreferenceCategory(context).apply {
            setTitle("Test ad units")
            isIconSpaceReserved = false
        }
        screen.addPreference(testUnits)
        TEST_UNITS.forEach { (name, unitId) -> addChoice(testUnits, name, unitId, name) }

        val custom = PreferenceCategory(context).apply {
            setTitle("Custom ad units")
            isIconSpaceReserved = false
        }
        screen.addPreference(custom)
        AdUnitOverrides.unitIdCustomOverrides.orEmpty().sorted().forEach { unitId ->
            addChoice(custom, unitId, unitId, null)
        }
        custom.addPreference(Preference(context).apply {
            setTitle("(Add custom unit ID…)")
            isIconSpaceReserved = false
            setOnPreferenceClickListener {
                AdUnitOverrides.showCustomUnitIdDialog(context) { buildChoices(screen) }
                true
            }
        })
    }

    private companion object {
        /** The ad network's public sample units, which always fill with a test ad. */
        val TEST_UNITS = listOf(
            "Test native" to "/21775744923/example/native",
            "Test native video" to "/21775744923/example/native-video",
            "Test fixed-size banner" to "/21775744923/example/fixed-size-banner",
            "Test adaptive banner" to "/21775744923/example/adaptive-banner",
        )
    }
}
