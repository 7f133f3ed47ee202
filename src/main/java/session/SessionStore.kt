package session

import android.content.Context
import android.content.SharedPreferences

/**
 * The signed-in session: the id of the user requests are made for ("0" until someone signs in),
 * kept in the session preferences. A user id stored by an older version in the default preferences
 * is read when the session preferences have none.
 */
class SessionStore(
    private val context: Context,
    private val requestConfig: RequestConfig,
    private val defaultPreferences: SharedPreferences,
    private val sessionPreferences: SharedPreferences,
) {
    /** The session's user: the one stored for it, else the app's current (signed-in) user. */
    var userId: String
        get() = sessionPreferences.getString(KEY_USER_ID, null)
            ?: defaultPreferences.getString(KEY_USER_ID, null)
            ?: flipboard.service.FlipboardManager.instance.currentUser.uid
            ?: SIGNED_OUT_USER_ID
        set(value) {
            sessionPreferences.edit().putString(KEY_USER_ID, value).apply()
        }

    val jobId: String get() = requestConfig.jobId

    val isSignedIn: Boolean get() = userId != SIGNED_OUT_USER_ID

    /** Back to the signed-out user. */
    fun clear() {
        sessionPreferences.edit().remove(KEY_USER_ID).apply()
        defaultPreferences.edit().remove(KEY_USER_ID).apply()
    }

    companion object {
        const val SIGNED_OUT_USER_ID = "0"
        private const val KEY_USER_ID = "uid"
    }
}
