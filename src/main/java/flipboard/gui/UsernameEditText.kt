/*
 * Runs the username text through ordered checks and shows a matching helper string, gray for
 * acceptable states and red for problems. The order decides the result: the user's current
 * flipboard screen name passes before any other rule. Empty text then depends on allowEmptyInput,
 * followed by the length and character rules. The stored CheckUsernameResponse is consulted last
 * and only counts when its username equals the text exactly. Any other well-formed text shows the
 * checking message in gray and is reported invalid, and lastValid records every result.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import flipboard.core.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import java.util.regex.Pattern

/**
 * EditText for entering usernames. Shows helper text telling whether the entered username is valid and available.
 */
class UsernameEditText(context: Context, attrs: AttributeSet?) : FLEditText(context, attrs) {

    /**
     * Must be assigned before allowEmptyInput is set, because the setter calls it and an
     * unassigned lateinit throws.
     */
    lateinit var onStateChanged: () -> Unit
    private var checkResponse: CheckUsernameResponse? = null

    /**
     * The colors are resolved from resources only on first use.
     */
    private var redColor: Lazy<Int> = lazy { ContextCompat.getColor(context, R.color.brand_red) }
    private var grayColor: Lazy<Int> = lazy { ContextCompat.getColor(context, R.color.gray_medium) }

    private val colorGray: Int
        get() = grayColor.value

    private val colorRed: Int
        get() = redColor.value

    private var lastValid = false
    var allowEmptyInput = false
        set(value) {
            field = value
            validateInput()
            onStateChanged()
        }

    private fun showHelperText(isValid: Boolean, @StringRes helperText: Int, overrideColor: Int? = null) {
        setHelperText(context.getString(helperText))
        // A supplied overrideColor wins over the valid/invalid choice; only the checking state
        // passes one.
        setHelperTextColor(overrideColor ?: if (isValid) colorGray else colorRed)
    }

    override fun validateInput(): Boolean {
        val usernameText = this.text.toString()

        val check = checkResponse
        lastValid = when {
            usernameText == FlipboardManager.instance.currentUser.findAccount("flipboard")?.screenName -> {
                showHelperText(true, R.string.fl_account_username_status_current)
                true
            }

            usernameText.isEmpty() -> if (allowEmptyInput) {
                showHelperText(true, R.string.optional)
                true
            } else {
                showHelperText(false, R.string.fl_account_reason_required)
                false
            }

            // For example, "ab" fails here, and a 16-character name fails the next check.
            usernameText.length < 3 -> {
                showHelperText(false, R.string.fl_account_reason_too_short)
                false
            }

            usernameText.length > 15 -> {
                showHelperText(false, R.string.fl_account_reason_too_long)
                false
            }

            // Lengths here are already 3 to 15, so this mainly rejects characters other than
            // letters, digits and underscore, such as "-".
            !isValidUsername(usernameText) -> {
                showHelperText(false, R.string.fl_account_reason_invalid_characters)
                false
            }

            // A response for an earlier text is ignored, so after every edit the text stays in the
            // checking state until a matching response is stored.
            check != null && usernameText == check.username -> if (check.available) {
                showHelperText(true, R.string.fl_account_username_status_available)
                true
            } else {
                showHelperText(false, R.string.fl_account_reason_taken)
                false
            }

            else -> {
                showHelperText(false, R.string.fl_account_username_status_checking, colorGray)
                false
            }
        }
        return lastValid
    }

    companion object {
        private val usernamePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{3,15}")
        val loosePattern: Pattern = Pattern.compile("[a-zA-Z0-9_]{1,15}")

        /**
         * matches() tests the whole string, so valid characters followed by a "-" still fail.
         */
        private fun isValidUsername(username: CharSequence): Boolean = !username.isBlank() && usernamePattern.matcher(username).matches()
    }
}
