package flipboard.service

import com.google.gson.reflect.TypeToken
import flipboard.model.flapresponse.FlipboardBaseResponse

/**
 * The first value of a response, read to see whether the server reset the user (for example
 * after the account was removed elsewhere): then the app signs the user out.
 */
class UserResetResult : FlipboardBaseResponse() {
    private var resetUser: Boolean = false

    fun isUserReset(): Boolean = resetUser
}

/** Reads a response's values as [UserResetResult]. */
class ResetUserTypeToken : TypeToken<UserResetResult>()
