package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.annotation.StringRes
import com.google.android.material.textfield.TextInputLayout
import flipboard.core.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import Q8.a_2
import util.RxUtils
import rx.EmptyConsumer
import rxutil.ignoreErrors
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * A username field that checks its validity and shows a hint as the user types.
 */
class UsernameTextInput(context: Context, attrs: AttributeSet) : TextInputLayout(context, attrs) {

    private var lastResponse: CheckUsernameResponse? = null

    /**
     * The function to invoke to notify this class' owner that its
     * internal state may have changed due to user input or an API result.
     */
    var onStateChanged: () -> Unit = {}

    /** When true, empty usernames will be valid. Defaults to false. */
    var allowEmptyInput = false
        set(shouldAllowEmpty) {
            // Revalidates at once so hasValidInput follows the new empty-input rule before the
            // owner is notified.
            field = shouldAllowEmpty
            validateInput()
            onStateChanged()
        }

    /** True if the username is acceptable and still valid after talking to the server. */
    var hasValidInput = true
        private set

    /**
     * Exactly one of helper text and error is set. overrideErrorDisplay shows the message as
     * helper text even when isValid is false.
     */
    private fun updateHelperAndError(isValid: Boolean,
            @StringRes helperTextResId: Int,
            overrideErrorDisplay: Boolean = false) {
        if (isValid || overrideErrorDisplay) {
            helperText = context.getString(helperTextResId)
            error = null
        } else {
            helperText = null
            error = context.getString(helperTextResId)
        }
    }

    /** Sets up the hint and error text based on the current chosen username. */
    private fun validateInput(): Boolean {
        // A missing field or text is treated as empty input.
        val enteredText = editText?.text?.toString().orEmpty()
        val currentUsername = FlipboardManager.instance.currentUser.findAccount("flipboard")?.screenName

        hasValidInput = when {
            // Checked first, so the user's existing username counts as valid even if it would fail
            // the length or character rules below.
            enteredText == currentUsername -> {
                updateHelperAndError(true, R.string.fl_account_username_status_current)
                true
            }
            enteredText.isEmpty() -> {
                if (allowEmptyInput) {
                    updateHelperAndError(true, R.string.optional)
                    true
                } else {
                    updateHelperAndError(false, R.string.fl_account_reason_required)
                    false
                }
            }
            // The length branches come before isValidInput so the user sees a specific reason,
            // since USERNAME_PATTERN also rejects these lengths.
            enteredText.length < 3 -> {
                updateHelperAndError(false, R.string.fl_account_reason_too_short)
                false
            }
            enteredText.length > 15 -> {
                updateHelperAndError(false, R.string.fl_account_reason_too_long)
                false
            }
            !isValidInput(enteredText) -> {
                updateHelperAndError(false, R.string.fl_account_reason_invalid_characters)
                false
            }

            // If last entry is current entry, indicate if available or not
            enteredText == lastResponse?.username -> {
                // Cannot throw: enteredText is never null, so this branch matches only when
                // lastResponse is set.
                if (lastResponse!!.available) {
                    updateHelperAndError(true, R.string.fl_account_username_status_available)
                    true
                } else {
                    updateHelperAndError(false, R.string.fl_account_reason_taken)
                    false
                }
            }
            else -> {
                // Valid, but still potentially unavailable, so indicate that we're checking available status
                updateHelperAndError(false, R.string.fl_account_username_status_checking, true)
                // Stays invalid until a matching server response is stored, so the owner cannot
                // accept a name whose availability is unknown.
                false
            }
        }
        return hasValidInput
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // With no EditText, no listener is attached and validation runs only through
        // allowEmptyInput.
        editText?.let {
            // Usernames only accept ASCII characters
            it.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII

            a_2.a(it)
                .E {
                    validateInput()
                    onStateChanged()
                }
                .filter(UsernameValidityFilter)
                .debounce(500, TimeUnit.MILLISECONDS)
                .flatMap(UsernameCheckMapper(it, this))
                .subscribe(EmptyConsumer())
        }
    }

    /** Checks if the input is in the correct format for usernames. */
    private object UsernameValidityFilter : Predicate<CharSequence> {
        override fun test(username: CharSequence) = isValidInput(username)
    }

    /**
     * Stores a successful username check result from the server and revalidates the current text input.
     */
    private class UsernameResponseConsumer(private val input: UsernameTextInput) : Consumer<CheckUsernameResponse> {
        override fun accept(checkResponse: CheckUsernameResponse) {
            if (checkResponse.success) {
                // Failed checks leave the previous result in place, so the field keeps showing the
                // checking state for new text.
                input.lastResponse = checkResponse
            }
            input.validateInput()
            input.onStateChanged()
        }
    }

    /** Match the input username to the response returned from the server to keep things sane. */
    private class UsernameMatchFilter(private val editText: EditText) : Predicate<CheckUsernameResponse> {
        override fun test(checkUsernameResponse: CheckUsernameResponse) =
                editText.text.toString() == checkUsernameResponse.username
    }

    /** Checks for the status of the username string if it's in the correct format. */
    private class UsernameCheckMapper(private val editText: EditText, private val input: UsernameTextInput) :
            Function<CharSequence, ObservableSource<out CheckUsernameResponse>> {

        override fun apply(text: CharSequence): ObservableSource<out CheckUsernameResponse> =
                RxUtils.observeOnMain(
                        RxUtils.subscribeOnIo(
                                FlipboardManager.instance
                                        .userService
                                        .service
                                        .checkUsername(text.toString())
                        ).filter(UsernameMatchFilter(editText))
                ).E(UsernameResponseConsumer(input))
                        .ignoreErrors()
    }

    companion object {

        /** Usernames must be between 3 and 15 letters, digits or underscores. */
        private val USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]{3,15}")

        private val PARTIAL_USERNAME_PATTERN = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        /**
         * For example, "ab" and "user-1" fail, while "user_1" passes.
         */
        private fun isValidInput(username: CharSequence): Boolean =
                !username.isBlank() && USERNAME_PATTERN.matcher(username).matches()
    }
}
