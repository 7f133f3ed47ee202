package app.signin

import ads.SignInManager.UserCredential
import android.app.Activity
import androidx.core.content.ContextCompat
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CreatePasswordRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.GetPasswordOption
import androidx.credentials.PasswordCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import androidx.fragment.app.FragmentActivity

/**
 * The app's helper of the device's saved-password store (the Credential Manager): a login the user
 * typed is offered to the store, and the store's saved logins are offered back when the user is to
 * sign in. Every answer comes on the main thread.
 */
open class CredentialSignInHandler(private val activity: FragmentActivity) {

    /** Told what the store gave back for a sign-in. */
    interface CredentialResultListener {
        /** The user picked a saved email and password. */
        fun onCredentialRetrieved(credential: UserCredential)

        /** No saved credential could be had (none saved, no store, or the user declined). */
        fun onCredentialUnavailable()
    }

    private val credentialManager by lazy { CredentialManager.create(activity) }

    /** Asks the store for a saved email and password; the store lets the user pick one. */
    fun requestCredential(activity: Activity, listener: CredentialResultListener) {
        val request = GetCredentialRequest.Builder().addCredentialOption(GetPasswordOption()).build()
        credentialManager.getCredentialAsync(activity, request, null, ContextCompat.getMainExecutor(activity),
            object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    val saved = result.credential as? PasswordCredential ?: return listener.onCredentialUnavailable()
                    listener.onCredentialRetrieved(UserCredential(saved.id, null, saved.password, null, true, true))
                }

                override fun onError(e: GetCredentialException) = listener.onCredentialUnavailable()
            })
    }

    /** Offers [email] and [password] to the store; [onComplete] runs once it answered, saved or not. */
    fun storeCredential(activity: Activity, email: String, password: String, onComplete: () -> Unit) {
        credentialManager.createCredentialAsync(activity, CreatePasswordRequest(email, password), null, ContextCompat.getMainExecutor(activity),
            object : CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> {
                override fun onResult(result: CreateCredentialResponse) = onComplete()

                override fun onError(e: CreateCredentialException) = onComplete()
            })
    }
}
