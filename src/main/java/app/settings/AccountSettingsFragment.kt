/*
 * Builds the account settings screen in code: onCreatePreferences creates an empty screen, three
 * helpers each append one untitled category (profile, federation, then log out), and only then is
 * the screen installed. The federation and privacy switches follow one pattern. The click listener
 * reads the already toggled state and passes it to a ServiceDialogs confirmation along with three
 * callbacks, which lock, unlock or roll back the switch. User state is read from
 * FlipboardManager.instance once, when the screen is built.
 */
package app.settings

import ads.BylineFormatter
import ads.setUpperCaseTitle
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import dialogs.DialogBuilder
import ui.ViewUtils
import flipboard.activities.EditProfileActivity
import flipboard.activities.GenericActivity
import flipboard.core.R
import flipboard.preference.FLPreferenceCategory
import flipboard.service.FlipboardManager
import flipboard.service.ServiceDialogs

class AccountSettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val context = requireContext()
        val screen = preferenceManager.createPreferenceScreen(context)

        addProfileSection(context, screen)
        addFederationSection(context, screen)
        addAccountSection(context, screen)

        preferenceScreen = screen
    }

    private fun addFederationSection(
        context: Context,
        screen: PreferenceScreen,
    ) {
        // Users who are not eligible get no federation category at all, not a disabled one.
        if (!FlipboardManager.instance.currentUser.apEligible) {
            return
        }
        val category = FLPreferenceCategory(context).apply {
            isFlipboardStyle = true
            setIconSpaceReserved(false)
        }
        screen.addPreference(category)

        val switch = SwitchPreferenceCompat(context).apply {
            isChecked = FlipboardManager.instance.currentUser.apEnabled
            setTitle(R.string.activity_pub_federation_toggle)
            setIconSpaceReserved(false)
        }
        category.addPreference(switch)

        val flipboardAccount = FlipboardManager.instance.currentUser.findAccount("flipboard")
        val flipboardEmailUsername = flipboardAccount?.screenName
        // Null when findAccount finds nothing or the account has no screen name; otherwise the
        // handle comes from BylineFormatter's toUserHandle extension, brought into scope with
        // with().
        val federatedUsername = flipboardEmailUsername?.let { with(BylineFormatter) { it.toUserHandle() } }

        // Without a handle, neither the copy row nor the switch's click listener is set up, so the
        // switch then only flips its own checked state.
        if (federatedUsername != null) {
            val copyUsernamePref = Preference(context).apply {
                // The copy row starts hidden while federation is off and is re-synced only in the
                // dialog's second callback below.
                isVisible = switch.isChecked
                setTitle(R.string.federated_username_copy)
                summary = federatedUsername
                setOnPreferenceClickListener {
                    ViewUtils.copyToClipboard(context, federatedUsername)
                    true
                }
                setIconSpaceReserved(false)
            }
            category.addPreference(copyUsernamePref)

            switch.setOnPreferenceClickListener {
                // androidx toggles a two-state preference before calling its click listener, so
                // isChecked is already the state the user asked for.
                val isEnabling = switch.isChecked
                ServiceDialogs.confirmActivityPubFederation(
                    context,
                    isEnabling,
                    {
                        switch.isEnabled = false
                    },
                    {
                        switch.isEnabled = true
                        copyUsernamePref.isVisible = switch.isChecked
                    },
                    {
                        // Puts back the state from before the click, e.g. a cancelled disable has
                        // isEnabling false, so isChecked returns to true.
                        switch.isChecked = !isEnabling
                    },
                )
                true
            }
        }
    }

    private fun addAccountSection(
        context: Context,
        screen: PreferenceScreen,
    ) {
        val category = FLPreferenceCategory(context).apply {
            isFlipboardStyle = true
            setIconSpaceReserved(false)
        }
        screen.addPreference(category)

        val preference = Preference(context).apply {
            setTitle(R.string.log_out)
            setOnPreferenceClickListener {
                // Only the positive button logs out and restarts; the negative button has no
                // listener and just dismisses. The title fills the confirm format with the app
                // title.
                DialogBuilder(context)
                    .setUpperCaseTitle(getString(R.string.confirm_log_out_title_format, getString(R.string.flipboard_app_title)))
                    .setMessage(R.string.confirm_sign_out_msg_flipboard)
                    .setPositiveButton(R.string.log_out) { _, _ ->
                        FlipboardManager.instance.logoutAndRestart(activity)
                    }
                    .setNegativeButton(R.string.cancel_button, null)
                    .show()
                true
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(preference)
    }

    private fun addProfileSection(context: Context, screen: PreferenceScreen) {
        val category = FLPreferenceCategory(context).apply {
            isFlipboardStyle = true
            setIconSpaceReserved(false)
        }
        screen.addPreference(category)

        val changeEmailPref = Preference(context).apply {
            setTitle(R.string.change_email)
            setOnPreferenceClickListener {
                // GenericActivity.launch gets 1 here and 0 for the password row; that number is
                // all that separates the two in this code.
                GenericActivity.launch(context, 1)
                true
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(changeEmailPref)

        val changePasswordPref = Preference(context).apply {
            setTitle(R.string.update_password)
            setOnPreferenceClickListener {
                GenericActivity.launch(context, 0)
                true
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(changePasswordPref)

        val editProfilePref = Preference(context).apply {
            setTitle(R.string.edit_profile)
            // No click listener is set, so the preference framework starts this intent when the
            // row is tapped.
            setIntent(Intent(context, EditProfileActivity::class.java))
            setIconSpaceReserved(false)
        }
        category.addPreference(editProfilePref)

        val privacySwitch = SwitchPreferenceCompat(context).apply {
            isChecked = FlipboardManager.instance.currentUser.isPrivate
            setTitle(R.string.privacy_settings_switch_title)
            setOnPreferenceClickListener {
                // Same confirm pattern as the federation switch; inside apply, isEnabled and
                // isChecked refer to this switch, and the third callback restores the pre-click
                // state.
                val isEnabling = isChecked
                ServiceDialogs.confirmAccountPrivacy(
                    context,
                    isEnabling,
                    { isEnabled = false },
                    { isEnabled = true },
                    { isChecked = !isEnabling },
                )
                true
            }
            setIconSpaceReserved(false)
        }
        category.addPreference(privacySwitch)
    }
}
