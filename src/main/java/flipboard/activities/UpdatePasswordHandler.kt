/*
 * Provides a page where the user changes their password by entering the current one and a new one.
 * Text watchers set an error on each field and then decide whether the submit button is enabled.
 * The button's state then gates every submission, whether it comes from a click or from the
 * keyboard action. Submitting sends the change request and shows progress on the button. On
 * success the page hides the keyboard, may store the new credential, and finishes the activity. On
 * failure it shows a toast and restores the button.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import app.signin.CredentialSignInHandler
import app.signin.GoogleSignInHandler
import rxutil.observeOnMain
import rxutil.subscribeOnIo
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import rx.EmptyConsumer
import ui.ViewUtils

class UpdatePasswordHandler(private val activity: FlipboardActivity) : GenericActivity.Page {
    override val title: String = activity.getString(R.string.update_password)
    override val pageId: String = "update_password"
    @SuppressLint("InflateParams")
    override val rootView: View = LayoutInflater.from(activity).inflate(R.layout.update_password, null)

    private val existingInputLayout: TextInputLayout = rootView.findViewById(R.id.update_password_existing_input_layout)
    private val existingPasswordField: EditText = rootView.findViewById(R.id.update_password_existing)
    private val newInputLayout: TextInputLayout = rootView.findViewById(R.id.update_password_new_input_layout)
    private val newPasswordField: EditText = rootView.findViewById(R.id.update_password_new)
    private val submitButton: IconButton = rootView.findViewById(R.id.update_password_button)
    private val disabledBackgroundColor = ViewUtils.getColor(activity, R.color.gray_medium)
    private val enabledBackgroundColor = ViewUtils.getColor(activity, R.color.brand_red)
    private val enabledTextColor = ViewUtils.getColor(activity, R.color.white)
    private val disabledTextColor = ViewUtils.getColor(activity, R.color.white_30)
    /**
     * Null when GoogleSignInHandler reports it is unavailable; in that case a successful change
     * finishes the activity without storing credentials.
     */
    private val helper: CredentialSignInHandler?

    init {
        helper = if (GoogleSignInHandler.isAvailable(activity)) {
            CredentialSignInHandler(activity)
        } else {
            null
        }

        val reasonRequired = activity.getString(R.string.fl_account_reason_required)
        // Error text that quotes the configured minimum; the watcher below re-reads the minimum
        // itself from AppSettings on every edit.
        val minLengthInfo = activity.getString(R.string.password_minimum_length_info_format, AppSettings.getConfig().passwordMinLength)
        existingPasswordField.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // A blank current password, including one of only spaces, shows the required
                // message; any other text clears the error.
                existingInputLayout.error = if (s.toString().isBlank()) reasonRequired else null
            }
        })
        newPasswordField.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val text = s.toString()
                // Blankness is checked before length. With a minimum of 8, "" and "   " show the
                // required message, "abc" shows the length hint, and "abcdefgh" clears the error.
                newInputLayout.error = when {
                    text.isBlank() -> reasonRequired
                    text.length < AppSettings.getConfig().passwordMinLength -> minLengthInfo
                    else -> null
                }
            }
        })
        // Both fields share this watcher, and it is added after each field's error watcher, so it
        // reads errors already set for the same edit. The button is enabled only when both fields
        // are non-blank and neither field shows an error.
        val updateState = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val enable = (!existingPasswordField.text.isBlank()
                        && !newPasswordField.text.isBlank()
                        && existingInputLayout.error == null
                        && newInputLayout.error == null)
                setButtonEnabled(enable)
            }
        }
        existingPasswordField.addTextChangedListener(updateState)
        newPasswordField.addTextChangedListener(updateState)
        // Treats Done or Enter as a submit when neither field shows an error; submit still returns
        // early while the button is disabled, so blank fields send nothing.
        val editorListener = TextView.OnEditorActionListener { _, actionId, event ->
            val handled = (actionId == EditorInfo.IME_ACTION_DONE
                    || (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER))
                    && (existingInputLayout.error == null)
                    && (newInputLayout.error == null)
            if (handled) {
                submit()
            }
            handled
        }
        existingPasswordField.setOnEditorActionListener(editorListener)
        newPasswordField.setOnEditorActionListener(editorListener)
        submitButton.setOnClickListener { onSubmitClick() }
        // The fields start empty and the watchers fire only on edits, so the button has to start
        // disabled here.
        setButtonEnabled(false)
    }

    private fun onSubmitClick() {
        submit()
    }

    private fun submit() {
        // While the button is not enabled, or is busy (not clickable), no request is sent.
        if (!submitButton.isEnabled || !submitButton.isClickable) {
            return
        }
        // Progress stays shown until a failure path calls hideProgress; on success the activity
        // finishes instead.
        submitButton.showProgress(activity.getString(R.string.updating_account))
        // Read once so that the same new password is both sent and, on success, stored.
        val password = newPasswordField.text.toString();
        val observable = FlipboardManager.instance.userService.getApiService()
            .changePassword(existingPasswordField.text.toString(), password)
        observable.subscribeOnIo()
            .observeOnMain()
            .E { response ->
                if (response.success) {
                    ViewUtils.hideKeyboard(newPasswordField)
                    // Username is the flipboard account's email, falling back to its screen name;
                    // it is null when the account is missing or both values are null.
                    val username = FlipboardManager.instance.currentUser
                        .findAccount("flipboard")
                        ?.let { it.email ?: it.screenName }
                    // Storing the credential needs both a helper and a username; finish is passed
                    // as the callback, so the page stays open until storage calls it.
                    if (helper != null && username != null) {
                        helper.storeCredential(activity, username, password) { activity.finish() }
                    } else {
                        activity.finish()
                    }
                } else {
                    var error = response.errormessage
                    // Lost connectivity overrides the server's message; otherwise a null or blank
                    // message falls back to the generic failure title.
                    if (!FlipboardManager.instance.networkService.isConnected()) {
                        error = activity.getString(R.string.network_not_available)
                    } else if (error == null || error.isBlank()) {
                        error = activity.getString(R.string.updateaccount_failed_title)
                    }
                    ViewUtils.showToast(activity, error)
                    submitButton.hideProgress()
                }
            }
            .C {
                // Picks the toast text by connectivity alone and restores the button so the user
                // can retry.
                ViewUtils.showToast(activity, activity.getString(
                    if (!FlipboardManager.instance.networkService.isConnected()) R.string.network_not_available
                    else R.string.updateaccount_failed_title))
                submitButton.hideProgress()
            }
            .b(EmptyConsumer());
    }

    private fun setButtonEnabled(enabled: Boolean) {
        // Sets the colors together with isEnabled, using the enabled or disabled text and
        // background pair loaded in the fields above.
        submitButton.isEnabled = enabled
        if (enabled) {
            submitButton.setTextColor(enabledTextColor)
            submitButton.setBackgroundTintColor(enabledBackgroundColor)
        } else {
            submitButton.setTextColor(disabledTextColor)
            submitButton.setBackgroundTintColor(disabledBackgroundColor)
        }
    }
}
