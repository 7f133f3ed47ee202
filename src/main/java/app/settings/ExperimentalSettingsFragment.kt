/*
 * Shows a settings screen of experimental switches and checkboxes, and exposes static getters that
 * read the same preference keys with matching defaults, so other code can query a flag without
 * this fragment. The screen is built in code: five top-level checkboxes, then a Custom Feeds
 * category whose two checkboxes depend on its master switch, then a legacy category. Some toggles
 * show a restart dialog from their change listener and still accept the new value. Each key string
 * appears both in a builder and in a getter, and the two must stay identical.
 */
package app.settings

import android.content.Context
import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import flipboard.service.PrefsStore

class ExperimentalSettingsFragment : PreferenceFragmentCompat() {
    /**
     * Each getter reads the settings preferences on every call instead of caching, so the next
     * call sees a changed toggle. Every default is false except the TOC tab key.
     */
    companion object ExperimentalFeatureFlags {
        
        /** Personalizing the sections whose personalization is still experimental ([flipboard.service.Section.isPersonalizationExperimental]) is offered. */
        fun isPersonalizationEnabled(): Boolean = PrefsStore.settingsPreferences().getBoolean("pref_key_enable_experimental_personalization", false)

        /**
         * Read from the key written by the first checkbox that onCreatePreferences adds.
         */
        fun isAlwaysAllowRotation(): Boolean = PrefsStore.settingsPreferences().getBoolean("pref_key_always_allow_rotation", false)


        fun isCustomFeedsEnabled(): Boolean = PrefsStore.settingsPreferences().getBoolean("pref_key_enable_custom_feeds_features", false)

        fun isDetailViewHideOnScroll(): Boolean = PrefsStore.settingsPreferences().getBoolean("pref_key_enable_detail_view_hide_on_scroll", false)


        fun isNglSnapScrollingEnabled(): Boolean = PrefsStore.settingsPreferences().getBoolean("pref_key_enable_ngl_snap_scrolling", false)


        fun isVenetiaMagazineInfoSheetEnabled(): Boolean = PrefsStore.settingsPreferences().getBoolean("pref_key_enable_venetia_magazine_info_sheet", false)


        fun isVenetiaMagazineSubscriptionsEnabled(): Boolean = PrefsStore.settingsPreferences().getBoolean("pref_key_enable_venetia_magazine_subscriptions", false)


        /**
         * Gated by the Custom Feeds switch. With that switch off this returns false even though
         * the TOC key defaults to true. With the switch on and the TOC key never written, it
         * returns true.
         */
        fun isShowCustomFeedsInToc(): Boolean = isCustomFeedsEnabled() && PrefsStore.settingsPreferences().getBoolean("pref_key_show_custom_feeds_in_toc", true)


        fun isLegacyCommentsSheetEnabled(): Boolean = PrefsStore.settingsPreferences().getBoolean("pref_key_use_legacy_comments_sheet", false)

        /**
         * True only when Custom Feeds is on and the web domain history is switched on: the domains
         * of the pages the user opens are then recorded for their custom feeds.
         */
        fun isWebdomainEnabled(): Boolean = isCustomFeedsEnabled() && PrefsStore.settingsPreferences().getBoolean("pref_key_enable_webdomain_history", false)

    }
    
    private fun addCustomFeedsPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle("Custom feeds")
            setIconSpaceReserved(false)
        }
        screen.addPreference(category)

        // This is the master switch. Its key is the one both checkboxes below name as their
        // dependency, which disables them while the switch is off.
        category.addPreference(SwitchPreferenceCompat(context).apply {
            setKey("pref_key_enable_custom_feeds_features")
            setTitle("Enable Custom Feeds")
            setSummary("(switch off to disable all Custom Feed features)")
            setDefaultValue(false)
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue -> onCustomFeedsToggled(context, preference, newValue) }
            setIconSpaceReserved(false)
        })

        // The switch is added before this checkbox, so the dependency key below exists in the
        // screen when the checkbox is attached.
        // The dependency is named once the checkbox is in the screen: it is looked up there.
        CheckBoxPreference(context).apply {
            setKey("pref_key_show_custom_feeds_in_toc")
            setTitle("  ►  Show Custom Feeds tab in TOC")
            setDefaultValue(true)
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue -> onCustomFeedsTocChanged(context, preference, newValue) }
            setIconSpaceReserved(false)
        }.also {
            category.addPreference(it)
            it.dependency = "pref_key_enable_custom_feeds_features"
        }

        // Read through isWebdomainEnabled, which also requires the Custom Feeds switch.
        CheckBoxPreference(context).apply {
            setKey("pref_key_enable_webdomain_history")
            setTitle("  ►  Record web domains of opened pages")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        }.also {
            category.addPreference(it)
            it.dependency = "pref_key_enable_custom_feeds_features"
        }
    }

    /**
     * Shows the restart prompt before the value is saved. Returning true lets the preference
     * persist the new value.
     */
    private fun onCustomFeedsTocChanged(context: Context, preference: Preference, o: Any?): Boolean {
        // Only a Boolean true counts as enabled. Null or any other value reads as disabled.
        val enabled = o == true
        AppRestarter.showRestartDialog(context, "Custom Feeds tab in TOC ${if (enabled) "enabled" else "disabled"}")
        return true
    }

    private fun onCustomFeedsToggled(context: Context, preference: Preference, o: Any?): Boolean {
        val customFeedsEnabled = o == true
        AppRestarter.showRestartDialog(context, "Custom Feeds ${if (customFeedsEnabled) "enabled" else "disabled"}")
        return true
    }

    /**
     * Adds a separate category holding a single checkbox, which is read through
     * isLegacyCommentsSheetEnabled.
     */
    private fun addLegacyPreferences(context: Context, screen: PreferenceScreen) {
        val category = PreferenceCategory(context).apply {
            setTitle("Legacy features")
            setIconSpaceReserved(false)
        }
        screen.addPreference(category)

        category.addPreference(CheckBoxPreference(context).apply {
            setKey("pref_key_use_legacy_comments_sheet")
            setTitle("Use legacy Comments Sheet")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        })
    }

    /**
     * Attached to the snap-scrolling checkbox and follows the same pattern as the Custom Feeds
     * handlers.
     */
    private fun onSnapScrollingChanged(context: Context, preference: Preference, o: Any?): Boolean {
        val enabled = o == true
        AppRestarter.showRestartDialog(context, "NGL snap-scrolling ${if (enabled) "enabled" else "disabled"}")
        return true
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // The name is set before the screen and its preferences are created, so their stored
        // values and defaults are read from and written to this named file instead of the
        // fragment's default one.
        getPreferenceManager().setSharedPreferencesName("flipboard_settings")

        val context = this.requireContext()
        val screen = this.getPreferenceManager().createPreferenceScreen(context)


        // Top-level entries appear in the order they are added here.
        screen.addPreference(CheckBoxPreference(context).apply {
            setKey("pref_key_always_allow_rotation")
            setTitle("Always allow rotation")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        })

        screen.addPreference(CheckBoxPreference(context).apply {
            setKey("pref_key_enable_ngl_snap_scrolling")
            setTitle("Enable NGL snap-scrolling")
            setDefaultValue(false)
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue -> onSnapScrollingChanged(context, preference, newValue) }
            setIconSpaceReserved(false)
        })

        screen.addPreference(CheckBoxPreference(context).apply {
            setKey("pref_key_enable_detail_view_hide_on_scroll")
            setTitle("Enable Detail View's hide bars on scroll")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        })

        screen.addPreference(CheckBoxPreference(context).apply {
            setKey("pref_key_enable_venetia_magazine_info_sheet")
            setTitle("Enable Venetia Magazine Info Sheet")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        })

        screen.addPreference(CheckBoxPreference(context).apply {
            setKey("pref_key_enable_venetia_magazine_subscriptions")
            setTitle("Enable Venetia Magazine Subscriptions")
            setDefaultValue(false)
            setIconSpaceReserved(false)
        })

        // The screen is installed before the two categories are added. That way, when the
        // dependent checkboxes attach, their dependency lookup through the preference manager can
        // find the Custom Feeds switch.
        preferenceScreen = screen

        addCustomFeedsPreferences(context, screen)
        addLegacyPreferences(context, screen)
    }
}
