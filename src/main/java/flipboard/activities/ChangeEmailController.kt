/*
 * A settings page that lets the signed-in user change the email on the account found under the
 * "flipboard" key by entering a new address and their password. Text watchers check each field on
 * every edit and set error text on its input layout. A shared watcher then enables the submit
 * button only when both fields have text and neither layout shows an error. Submitting, from the
 * button or the keyboard's done or enter action, sends updateAccount through the user service. On
 * success it refreshes the user's services, stores credentials when a handler exists, and finishes
 * the activity; on failure it shows a toast and restores the button.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.text.Editable
import android.util.Patterns
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import ui.ViewUtils
import flipboard.core.R
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import pb.l_2
import rx.EmptyConsumer
import io.reactivex.rxjava3.functions.Consumer
import app.signin.CredentialSignInHandler
import app.signin.GoogleSignInHandler
import rxutil.observeOnMain
import rxutil.subscribeOnIo

@SuppressLint("InflateParams")
class ChangeEmailController(private val activity: FlipboardActivity) : GenericActivity.Page {
    override val title: String = activity.getString(R.string.change_email)
    override val pageId: String = "change_email"
    /**
     * The root is inflated with no parent, which is why the InflateParams lint warning is
     * suppressed on the class.
     */
    override val rootView: View = LayoutInflater.from(activity)
            .inflate(R.layout.change_email, null)

    private val currentEmailView: TextView = rootView.findViewById(R.id.change_email_current)
    private val newEmailLayout: TextInputLayout = rootView.findViewById(R.id.change_email_new_input_layout)
    private val newEmailView: TextView = rootView.findViewById(R.id.change_email_new)
    private val passwordLayout: TextInputLayout = rootView.findViewById(R.id.change_email_password_input_layout)
    private val passwordView: TextView = rootView.findViewById(R.id.change_email_password)
    private val submitButton: IconButton = rootView.findViewById(R.id.change_email_button)

    /**
     * These four colours are the enabled and disabled text and background pairs that
     * setSubmitEnabled switches between.
     */
    private val disabledBackgroundColor = ViewUtils.getColor(activity, R.color.gray_medium)
    private val enabledBackgroundColor = ViewUtils.getColor(activity, R.color.brand_red)
    private val enabledTextColor = ViewUtils.getColor(activity, R.color.white)
    private val disabledTextColor = ViewUtils.getColor(activity, R.color.white_30)

    /**
     * Helper to update the stored sign-in credentials as well.
     * May be null.
     */
    private val emailHelper: CredentialSignInHandler? =
            if (GoogleSignInHandler.isAvailable(activity)) {
                // The handler exists only when GoogleSignInHandler.isAvailable reports true; when
                // it is null, a successful update finishes the activity without storing
                // credentials.
                CredentialSignInHandler(activity)
            } else {
                null
            }

    /**
     * The user's current email address; used to validate the new email address.
     */
    private val currentEmailAddress: String? =
            FlipboardManager.instance.currentUser.findAccount("flipboard")?.email


    /**
     * The watchers fire only on edits, so the setSubmitEnabled(false) call at the end sets the
     * button state before the user types anything.
     */
    init {
        // Update the text views with current values.
        currentEmailView.text = currentEmailAddress

        // Wire up behavior.
        val requiredReason = activity.getString(R.string.fl_account_reason_required)
        // The same message covers a malformed address and an address equal to the current one.
        val invalidEmailReason = activity.getString(R.string.fl_account_reason_invalid_email)

        // This watcher is added before emailWatcher, so newEmailLayout.error is already updated
        // for an edit when emailWatcher reads it.
        newEmailView.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val string = s.toString()
                // The first matching branch wins: blank text gives the required message, a string
                // without a valid domain gives the invalid message, and any other well-formed
                // address that differs from the current one clears the error.
                val error = when {
                    string.isBlank() -> requiredReason
                    // The match must cover the whole string, and the equality check below is
                    // exact, so the current address in different letter case passes.
                    !Patterns.EMAIL_ADDRESS.matcher(string).matches() -> invalidEmailReason
                    // Don't allow a user to set their new email address to what it already is.
                    string == currentEmailAddress -> invalidEmailReason
                    else -> null
                }
                // A null error clears the message, and emailWatcher treats a null error as valid.
                newEmailLayout.error = error
            }
        })
        passwordView.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val string = s.toString()
                // The only rule for the password is that it is not blank; there is no length or
                // format check.
                val error = if (string.isBlank()) {
                    requiredReason
                } else null
                passwordLayout.error = error
            }
        })

        // Registered on both fields, so an edit to either field re-evaluates the button state from
        // both fields' text and both layouts' errors.
        val emailWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val hasContent = !newEmailView.text.isBlank()
                        && !passwordView.text.isBlank()
                val canEnable = hasContent
                        && newEmailLayout.error == null
                        && passwordLayout.error == null
                setSubmitEnabled(canEnable)
            }
        }
        newEmailView.addTextChangedListener(emailWatcher)
        passwordView.addTextChangedListener(emailWatcher)

        val listener = TextView.OnEditorActionListener { v, actionId, event ->
            onEditorAction(v, actionId, event)
        }
        newEmailView.setOnEditorActionListener(listener)
        passwordView.setOnEditorActionListener(listener)

        submitButton.setOnClickListener { v -> onSubmitClicked(v) }

        // Set initial button state.
        setSubmitEnabled(false)
    }

    /**
     * Rebuilds the same conditions as emailWatcher from the fields instead of reading the button.
     * A true return consumes the action; false leaves the keyboard's default handling in place.
     */
    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val hasContent = !newEmailView.text.isBlank()
                && !passwordView.text.isBlank()
        val canEnable = newEmailLayout.error == null && passwordLayout.error == null
        // For soft-keyboard actions the event can be null, so keyCode is null and only actionId
        // decides. A hardware Enter key arrives with KEYCODE_ENTER.
        val keyCode = event?.keyCode
        val shouldSubmit = hasContent
                && canEnable
                && (actionId == EditorInfo.IME_ACTION_DONE
                    || keyCode == KeyEvent.KEYCODE_ENTER)
        if (shouldSubmit) {
            submitEmailChange()
        }
        return shouldSubmit
    }

    private fun onSubmitClicked(v: View) {
        submitEmailChange()
    }

    private fun submitEmailChange() {
        // Both the click path and the editor-action path pass through this check, so neither
        // submits while submitButton reports it is not clickable.
        if (!submitButton.isClickable) return

        ViewUtils.hideKeyboard(rootView)

        // The progress state is undone by hideProgress on both failure paths; on success the
        // activity finishes instead.
        submitButton.showProgress(activity.getString(R.string.updating_account))

        // Submit to server.
        val usersService = FlipboardManager.instance.userService
        val newEmail = newEmailView.text.toString()
        // The password is read as typed, with no trimming, and is kept so it can be saved with the
        // credentials after a successful update.
        val password = passwordView.text.toString()
        val observable: l_2<UserInfo> = usersService.getApiService()
                .updateAccount(newEmail, password)

        // The request is subscribed on an I/O scheduler and observed on the main thread, because
        // the handlers below update views, show toasts and finish the activity.
        observable
                .subscribeOnIo()
                .observeOnMain()
                .E(Consumer<UserInfo> { result ->
                    if (result.success) {
                        with(FlipboardManager.instance) {
                            // The services are refreshed before findAccount runs below, so the
                            // account lookup sees the updated email.
                            currentUser.updateMyServices(result.myServices)
                            publishUserUpdate()

                            val account = currentUser.findAccount("flipboard")
                            // Uses the account's email if present, otherwise its screenName; it is
                            // null when neither exists or no account is found.
                            val username = account?.email ?: account?.screenName

                            // Update the stored credentials if possible, before finishing.
                            val emailHelper = emailHelper
                            // With a handler and a username, finishing waits for storeCredential's
                            // callback. Otherwise, for example when the handler is null, the
                            // activity finishes at once.
                            if (emailHelper != null && username != null) {
                                emailHelper.storeCredential(activity, username, password) {
                                    activity.finish()
                                }
                            } else {
                                activity.finish()
                            }
                        }
                    } else {
                        var errorMessage: String? = result.errormessage
                        // Connectivity is checked first, so being offline replaces any message
                        // from the server. A null or blank server message falls back to the
                        // generic failure title.
                        if (!FlipboardManager.instance.networkService.isConnected()) {
                            errorMessage = activity.getString(R.string.network_not_available)
                        } else if (errorMessage == null || errorMessage.isBlank()) {
                            errorMessage = activity.getString(R.string.updateaccount_failed_title)
                        }
                        // errorMessage cannot be null here, because every null or blank case was
                        // replaced above.
                        ViewUtils.showToast(activity, errorMessage!!)
                        // Restoring the button lets the user correct the fields and retry.
                        submitButton.hideProgress()
                    }
                })
                .C(Consumer<Throwable> {
                    // Network connections error handler.
                    val errorMessage = if (!FlipboardManager.instance.networkService.isConnected()) {
                        // The throwable itself is not inspected; only the current connectivity
                        // chooses between the two messages.
                        activity.getString(R.string.network_not_available)
                    } else {
                        activity.getString(R.string.updateaccount_failed_title)
                    }
                    ViewUtils.showToast(activity, errorMessage)
                    submitButton.hideProgress()
                })
                .b(EmptyConsumer())
    }

    /**
     * Sets isEnabled together with the matching colour pair, so the button's look always follows
     * its enabled state.
     */
    private fun setSubmitEnabled(enabled: Boolean) {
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
