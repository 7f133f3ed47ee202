/*
 * Signs in with Google Play services and returns a server auth code rather than an access token.
 * startSignIn first signs out any remembered account, then launches the client's sign-in intent
 * under the injected request code. handleActivityResult claims that code, extracts the auth code,
 * reports success or an error to the listener, and then signs out again. The client is built
 * lazily from the chosen GoogleAuthScope on first use, and the companion checks whether Play
 * services is usable before a handler is created.
 */
package app.signin

import ads.SignInManager.SignInMethod
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

internal class GoogleSignInHandler(
    private val activity: FragmentActivity,
    authScope: GoogleAuthScope,
    private val requestCodeSsoAccessToken: Int,
    private val resultListener: SignInResultListener
) : CredentialSignInHandler(activity), ActivityResultHandler {

    /**
     * Built on first access, so createClient runs once per handler with the scope passed to the
     * constructor.
     */
    private val client: GoogleSignInClient by lazy {
        createClient(authScope)
    }

    private fun createClient(authScope: GoogleAuthScope): GoogleSignInClient {
        val optionsBuilder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .requestServerAuthCode("GOOGLE_SERVER_CLIENT_ID", true)

        // YouTube adds a read-only YouTube scope on top of email and profile, while SignInOnly
        // keeps only those defaults.
        when (authScope) {
            GoogleAuthScope.SignInOnly -> {
                // No further configuration needed
            }
            GoogleAuthScope.YouTube -> {
                optionsBuilder.requestScopes(
                    Scope("https://www.googleapis.com/auth/youtube.readonly")
                )
            }
        }

        val options = optionsBuilder.build()
        return GoogleSignIn.getClient(activity, options)
    }

    private fun launchSignIn(activity: Activity) {
        activity.startActivityForResult(client.signInIntent, requestCodeSsoAccessToken)
    }

    /**
     * When no account is remembered, onComplete runs synchronously; otherwise it runs only after
     * the sign-out task completes, whether that task succeeded or failed.
     */
    private fun signOutIfNeeded(onComplete: (() -> Unit)? = null) {
        if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
            client
                .signOut()
                .addOnCompleteListener { onSignOutComplete(onComplete, it) }
        } else {
            onComplete?.invoke()
        }
    }

    private fun onSignOutComplete(
        callback: (() -> Unit)?,
        @Suppress("UNUSED_PARAMETER") task: Task<Void>
    ) {
        callback?.invoke()
    }

    override fun startSignIn(activity: Activity) {
        signOutIfNeeded { launchSignIn(activity) }
    }

    override fun handleActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        // Other request codes return false so the caller can offer the result to another handler.
        if (requestCode != requestCodeSsoAccessToken) return false

        when (resultCode) {
            Activity.RESULT_OK -> {
                val signInTask = GoogleSignIn.getSignedInAccountFromIntent(data)
                try {
                    // An unfinished task is treated like a missing account, which ends in the
                    // empty_token error.
                    val googleSignInAccount = if (signInTask.isComplete) {
                        signInTask.getResult(ApiException::class.java)
                    } else {
                        null
                    }

                    val serverAuthCode = googleSignInAccount?.serverAuthCode
                    // For example, an account whose auth code is "abc" yields
                    // onSignInSuccess("googleplus", "abc", "authCode", null).
                    if (serverAuthCode != null) {
                        resultListener.onSignInSuccess(
                            "googleplus",
                            serverAuthCode,
                            "authCode",
                            null
                        )
                    } else {
                        resultListener.onSignInError("googleplus", null, "empty_token")
                    }
                } catch (apiException: ApiException) {
                    // The numeric status code is turned into its readable name and sent as
                    // errorType, with no message.
                    resultListener.onSignInError(
                        serviceId = "googleplus",
                        errorMessage = null,
                        errorType = GoogleSignInStatusCodes.getStatusCodeString(
                            apiException.statusCode
                        )
                    )
                }

                // Runs after both success and error, so no account stays remembered between
                // attempts.
                signOutIfNeeded()
            }
            // Result codes other than OK and CANCELED are still claimed by returning true, but
            // they produce no listener call.
            Activity.RESULT_CANCELED -> {
                resultListener.onSignInCancelled(SignInMethod.google)
            }
        }

        // The request code is ours, so the result counts as handled
        return true
    }

    enum class GoogleAuthScope {
        SignInOnly,
        YouTube
    }

    companion object GoogleSignInAvailabilityChecker {
        /**
         * Any Play services status other than SUCCESS, such as missing or out-of-date services,
         * counts as unavailable.
         */
        fun isAvailable(context: Context): Boolean =
            GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS
    }
}
