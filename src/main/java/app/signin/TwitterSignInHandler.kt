package app.signin

import ads.SignInManager.SignInMethod
import android.app.Activity
import android.content.Intent
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient

internal class TwitterSignInHandler(
    private val resultListener: SignInResultListener
) : ActivityResultHandler {

    /**
     * Built on first use, so the client exists only once a sign-in or a result needs it.
     */
    private val authClient: TwitterAuthClient by lazy { TwitterAuthClient() }

    /**
     * The result code of the login's answer: the client reports a cancel as a failure, so the
     * failure is told apart by it.
     */
    private var lastResultCode = Activity.RESULT_OK

    override fun startSignIn(activity: Activity) {
        authClient.authorize(activity, object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                resultListener.onSignInSuccess("twitter", result.data.authToken.token, null, null)
            }

            override fun failure(exception: TwitterException) {
                if (lastResultCode == Activity.RESULT_CANCELED) {
                    resultListener.onSignInCancelled(SignInMethod.twitter)
                } else {
                    resultListener.onSignInError("twitter", exception.message, null)
                }
            }
        })
    }

    /**
     * True only for the client's request code; the client then calls back the sign-in's callback.
     */
    override fun handleActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean {
        if (requestCode != authClient.requestCode) return false
        lastResultCode = resultCode
        authClient.onActivityResult(requestCode, resultCode, data)
        return true
    }
}
