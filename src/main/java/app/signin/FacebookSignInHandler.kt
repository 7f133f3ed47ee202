/*
 * Runs a Facebook login through the SDK's LoginManager and reports the outcome to a
 * SignInResultListener. startSignIn either reuses a cached token that has not expired or registers
 * a callback and opens the login flow. The SDK then returns to the activity, and the owner must
 * pass that activity result to handleActivityResult so the shared callbackManager can fire the
 * callback.
 */
package app.signin

import ads.SignInManager.SignInMethod
import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import flipboard.service.AppSettings

internal class FacebookSignInHandler(
    private val resultListener: SignInResultListener
) : ActivityResultHandler {
    /**
     * There is one manager per handler, and the callback is registered against it, so results
     * reach the callback only when they are fed through this same instance.
     */
    private val callbackManager = CallbackManager.Factory.create()

    override fun startSignIn(activity: Activity) {
        val accessToken = AccessToken.getCurrentAccessToken()

        // A cached token that has not expired skips the UI, and success is reported at once with
        // no token type or server URL.
        if (accessToken != null && !accessToken.isExpired) {
            resultListener.onSignInSuccess("facebook", accessToken.token, null, null)
        } else {
            LoginManager.getInstance()
                .registerCallback(
                    callbackManager,
                    object : FacebookCallback<LoginResult> {
                        override fun onSuccess(result: LoginResult) {
                            resultListener.onSignInSuccess(
                                "facebook",
                                result.accessToken.token,
                                null,
                                null
                            )
                        }

                        override fun onCancel() {
                            resultListener.onSignInCancelled(SignInMethod.facebook)
                        }

                        override fun onError(error: FacebookException) {
                            resultListener.onSignInError(
                                "facebook",
                                null,
                                error.message
                            )
                        }
                    }
                )
            // The setting is split on commas with no trimming, so a value like
            // "email,public_profile" yields two permission names.
            LoginManager.getInstance().logInWithReadPermissions(
                activity,
                AppSettings.current().facebookSingleSignOnReadPermissions.split(',')
            )
        }
    }

    override fun handleActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean = callbackManager.onActivityResult(requestCode, resultCode, data)
}
