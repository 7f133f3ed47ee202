/*
 * Lets the signed-in user edit the name, username, bio, avatar and privacy of their flipboard
 * account. Each edit re-runs updateSaveButton, which enables saving only when the name, the bio
 * and the username input are all valid. Every change to the privacy switch goes through a
 * confirmation helper that can lock the switch or revert it. Saving trims the fields, shows a
 * progress dialog and sends them through AppManager.updateProfile. updateAccount writes the values
 * into the local account, publishes the update and closes the screen.
 */
package flipboard.activities

import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import dialogs.ProgressDialog
import flipboard.core.R
import flipboard.gui.AvatarPicker
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameTextInput
import flipboard.gui.bindInt
import flipboard.gui.bindView
import flipboard.service.AppManager
import flipboard.service.AppSettings
import flipboard.service.ServiceDialogs
import lifecycle.bind
import ads.ActivityNavigator
import ui.ViewUtils
import rxutil.applySchedulers

class EditProfileActivity : FlipboardActivity() {

    private val nameEditText by bindView<EditText>(R.id.edit_profile_name_edit_text)
    private val usernameEditText by bindView<EditText>(R.id.edit_profile_username_edit_text)
    private val bioEditText by bindView<EditText>(R.id.edit_profile_bio_edit_text)
    private val nameTextInput by bindView<TextInputLayout>(R.id.edit_profile_name_text_input)
    private val usernameTextInput by bindView<UsernameTextInput>(R.id.edit_profile_username_text_input)
    private val bioTextInput by bindView<TextInputLayout>(R.id.edit_profile_bio_text_input)
    private val privateToggleContainer by bindView<View>(R.id.edit_profile_toggle_private_container)
    private val privateToggleSwitch by bindView<CompoundButton>(R.id.edit_profile_toggle_private)
    private val actionBarButton by bindView<TextView>(R.id.edit_profile_save_button)
    private val fullNameMaxLength by bindInt(R.integer.user_full_name_max_length)
    private val bioMaxLength by bindInt(R.integer.user_bio_max_length)

    private lateinit var avatarChooserComponent: AvatarPicker

    override fun getPageName(): String {
        return "account_update"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops before the layout is set if the activity is already finishing after
        // super.onCreate.
        if (isFinishing) {
            return
        }
        setContentView(R.layout.edit_profile)

        actionBarButton.setOnClickListener(::onSaveClick)
        privateToggleContainer.setOnClickListener(::onPrivateToggleClick)

        // Without a flipboard account there is nothing to edit, so the screen closes before any
        // field is filled.
        val primaryAccount = AppManager.getInstance().currentUser.findAccount("flipboard")
        if (primaryAccount == null) {
            finish()
            return
        }


        val subtitle = findViewById<TextView>(R.id.edit_profile_avatar_subtitle)
        subtitle.paint?.isUnderlineText = true
        val avatarView = findViewById<ImageView>(R.id.edit_profile_avatar)
        avatarChooserComponent = AvatarPicker(this, avatarView, subtitle)

        nameEditText.setText(primaryAccount.name)
        // Each edit of the name or bio re-validates all three fields, so the errors and the save
        // button follow typing.
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButton()
            }
        })

        usernameEditText.setText(primaryAccount.screenName)
        // The username field validates itself and calls back here when its state changes, which
        // feeds hasValidInput into updateSaveButton.
        usernameTextInput.onStateChanged = ::onUsernameStateChanged

        bioEditText.setText(primaryAccount.userService?.description)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButton()
            }
        })

        // The initial value is set before the listener is attached, so loading the current setting
        // does not open the privacy confirmation.
        privateToggleSwitch.isChecked = AppManager.getInstance().currentUser.isPrivate
        privateToggleSwitch.setOnCheckedChangeListener(::onPrivateToggleChanged)

        // Set up the more button.
        findViewById<View>(R.id.edit_profile_more).setOnClickListener(::onMoreClick)
    }

    fun updateSaveButton() {
        // The checks short-circuit: when the name fails, validateBio is skipped, and the bio error
        // keeps whatever state it had before.
        val valid = validateName() && validateBio() && usernameTextInput.hasValidInput
        actionBarButton.isEnabled = valid
        actionBarButton.setTextColor(if (valid) ViewUtils.getThemeColor(this, R.attr.textPrimary) else ViewUtils.getColor(this, R.color.text_lightgray))
    }

    /**
     * @return true iff the name is non-empty and contains no more than the maximum number of chars.
     */
    private fun validateName(): Boolean {
        // Length is counted after trimming, matching saveProfile. Example: "   " counts as
        // length 0 and is rejected.
        val nameLength = nameEditText.text.trim().length
        if (nameLength == 0) {
            nameTextInput.error = getString(R.string.fl_account_reason_required)
            return false
        } else if (nameLength > fullNameMaxLength) {
            nameTextInput.error = getString(R.string.fl_account_reason_too_long)
            return false
        }
        nameTextInput.error = null
        return true
    }

    /**
     * @return true iff the bio contains no more than the maximum number of chars.
     */
    private fun validateBio(): Boolean {
        // This checks the untrimmed length, while saveProfile trims the bio, so trailing spaces
        // count here but are not sent.
        if (bioEditText.text.length > bioMaxLength) {
            bioTextInput.error = getString(R.string.fl_account_reason_too_long)
            return false
        }
        bioTextInput.error = null
        return true
    }

    private fun onPrivateToggleChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Every flip of the switch, whether from the switch or from the row, reaches the
        // confirmation helper with callbacks that disable and re-enable the controls and one that
        // flips the switch back.
        ServiceDialogs.confirmAccountPrivacy(this, isChecked, { disableControls() }, { enableControls() }) { togglePrivateBack() }
    }

    private fun disableControls() {
        privateToggleContainer.isEnabled = false
        privateToggleSwitch.isEnabled = false
    }

    private fun enableControls() {
        privateToggleContainer.isEnabled = true
        privateToggleSwitch.isEnabled = true
    }

    private fun togglePrivateBack() {
        // The listener is detached during the revert so the programmatic toggle does not open
        // another confirmation; it is reattached right after.
        privateToggleSwitch.setOnCheckedChangeListener(null)
        privateToggleSwitch.toggle()
        privateToggleSwitch.setOnCheckedChangeListener(::onPrivateToggleChanged)
    }

    private fun onSaveClick(view: View) {
        saveProfile()
    }

    private fun onPrivateToggleClick(view: View) {
        // Tapping the row toggles the switch, which fires onPrivateToggleChanged just as tapping
        // the switch itself does.
        privateToggleSwitch.toggle()
    }

    private fun onUsernameStateChanged() {
        this@EditProfileActivity.updateSaveButton()
    }

    private fun onMoreClick(view: View) {
        ActivityNavigator.openGenericFragmentWithUrl(this@EditProfileActivity, null, AppManager.getInstance().appendUrlParameters(AppSettings.current().accountHelpURLString), "profile")
    }

    private fun saveProfile() {
        // No save is attempted while AppManager.hasCurrentTouch() is true.
        if(AppManager.getInstance().hasCurrentTouch()) {
            return
        } else {

            // All three text values are trimmed before sending; avatarURL comes from the picker
            // and may be null.
            val name = nameEditText.text.toString().trim()
            val bio = bioEditText.text.toString().trim()
            val username = usernameEditText.text.toString().trim()
            val avatarURL = avatarChooserComponent.avatarUrl

            val progress = ProgressDialog(this, R.string.updating_account)
            progress.setOnCancelListener { dismiss(it) }
            showDialog(progress)

            // The result goes through applySchedulers and then A, with updateAccount handed to A;
            // on failure the dialog is dismissed and a toast shown, and bind receives this
            // activity.
            AppManager.getInstance().updateProfile(name, avatarURL, bio, username)
                    .applySchedulers()
                    .A { updateAccount(progress, username, name, bio, avatarURL) }
                    .doOnError { throwable ->
                        dismiss(progress)
                        // The message depends on connectivity at the moment of failure: offline
                        // gives network_not_available, and otherwise updateaccount_failed_title.
                        val stringRes = if (!AppManager.getInstance().networkService.isConnected()) {
                            R.string.network_not_available
                        } else {
                            R.string.updateaccount_failed_title
                        }
                        ViewUtils.showToast(this@EditProfileActivity, getString(stringRes))
                    }
                    .bind(this)
                    .subscribe({ }, { })
        }
    }

    private fun updateAccount(progress: ProgressDialog, username: String, name: String, bio: String, avatarURL: String?) {
        // The account is looked up again; if it is gone, no local fields change and
        // publishUserUpdate is skipped, but the dialog is still dismissed and the screen closed.
        val account = AppManager.getInstance().currentUser.findAccount("flipboard")
        if (account != null) {
            account.screenName = username
            account.name = name
            account.userService?.description = bio
            // A null avatarURL is written as it is, which sets profileImage to null.
            account.profileImage = avatarURL
            AppManager.getInstance().publishUserUpdate()
        }
        dismiss(progress)
        finish()
        afterFinish()
    }

}
