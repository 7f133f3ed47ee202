// Stand-in for the app's helper of the device's saved-password store (Google's Smart Lock
// credentials): that service is not available here, so no saved credential is ever offered and
// nothing is stored; each call ends at once, telling its listener or callback so.
package app.signin

import android.app.Activity
import androidx.fragment.app.FragmentActivity

open class CredentialSignInHandler(private val activity: FragmentActivity) {

    /** Told what the store gave back for a sign-in. */
    interface CredentialResultListener {
        /** No saved credential could be had. */
        fun onCredentialUnavailable()
    }

    /** Asks the store for a saved email and password: none is available here. */
    fun requestCredential(activity: Activity, listener: CredentialResultListener) {
        listener.onCredentialUnavailable()
    }

    /** Offers [email] and [password] to the store: nothing is kept here; [onComplete] runs at once. */
    fun storeCredential(activity: Activity, email: String, password: String, onComplete: () -> Unit) {
        onComplete()
    }
}
