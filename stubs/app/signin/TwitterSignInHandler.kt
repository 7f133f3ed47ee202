// Stand-in for the app's Twitter sign-in handler: the Twitter sign-in SDK is not served here, so a
// sign-in through it answers at once that it is not available (an error, no account).
package app.signin

import android.app.Activity
import android.content.Intent

internal class TwitterSignInHandler(
    private val resultListener: SignInResultListener
) : ActivityResultHandler {

    override fun startSignIn(activity: Activity) {
        resultListener.onSignInError("twitter", "Signing in with Twitter is not available.", "not_available")
    }

    override fun handleActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
