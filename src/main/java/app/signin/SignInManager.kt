/*
 * Holds one optional handler per sign-in method and wires them all to the same
 * SignInResultListener. The caller first runs the init methods it needs, passing request codes
 * where required, and then calls signIn. Every activity result must be forwarded to
 * handleActivityResult, which offers it to the Facebook, Google, Twitter and Samsung handlers in
 * that order until one claims it. Restoring and saving credentials go through the Google handler,
 * so both depend on initGoogleSignIn having succeeded.
 */
package app.signin

import ads.FirstLaunchHelper
import ads.SignInManager.SignInMethod
import ads.SignInManager.UserCredential
import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

/**
 * Coordinates the third-party sign-in handlers.
 *
 * Creates each handler, routes activity results,
 * and handles network checks and sign-in event logging.
 */
class SignInManager(
    private val flipboardActivity: FlipboardActivity,
    private val resultListener: SignInResultListener
) {
    /**
     * Each handler stays null until its init method creates it, and the Google and Samsung
     * handlers also stay null when their availability check fails.
     */
    private var googleHandler: GoogleSignInHandler? = null
    private var facebookHandler: FacebookSignInHandler? = null
    private var twitterHandler: TwitterSignInHandler? = null
    private var samsungHandler: SamsungSignInHandler? = null

    /**
     * Route the result from Google, Facebook, Twitter, or Samsung sign-in (whichever has been used)
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        listOfNotNull(facebookHandler, googleHandler, twitterHandler, samsungHandler)
            .any { it.handleActivityResult(flipboardActivity, requestCode, resultCode, data) }

    fun signIn(
        signInMethod: SignInMethod,
        inFirstLaunch: Boolean,
        loginOnly: Boolean,
        navFrom: String
    ): Boolean {
        // The tap is logged before the network check, so it is recorded even when sign-in then
        // stops for lack of network.
        FirstLaunchHelper.logTapAction(
            inFirstLaunch,
            if (FlipboardManager.instance().isBranchEnabled) UsageEvent.EventCategory.branch_firstlaunch else UsageEvent.EventCategory.firstlaunch,
            navFrom,
            signInMethod
        )

        if (FirstLaunchHelper.showNoNetworkDialog(flipboardActivity)) {
            ads.SignInManager.trackSignInError("no_network", signInMethod, loginOnly)
            return false
        }

        val handler = when (signInMethod) {
            SignInMethod.google -> googleHandler
            SignInMethod.facebook -> facebookHandler
            SignInMethod.twitter -> twitterHandler
            SignInMethod.samsung -> samsungHandler
            SignInMethod.flipboard -> null
        }
        // Returns true once the network check passes even if nothing starts, as with a handler
        // that was never initialized or the flipboard method, which has no handler here.
        handler?.startSignIn(flipboardActivity)
        return true
    }

    fun initFacebookSignIn(): Boolean {
        facebookHandler = FacebookSignInHandler(resultListener)
        return true
    }

    fun initGoogleSignIn(ssoAccessTokenRequestCode: Int): Boolean {
        // When the service is unavailable, no handler is created and false is returned, and a
        // handler from an earlier successful call is left in place.
        val available = GoogleSignInHandler.GoogleSignInAvailabilityChecker.isAvailable(flipboardActivity)
        if (available) {
            googleHandler = GoogleSignInHandler(
                activity = flipboardActivity,
                authScope = GoogleSignInHandler.GoogleAuthScope.SignInOnly,
                requestCodeSsoAccessToken = ssoAccessTokenRequestCode,
                resultListener = resultListener
            )
        }
        return available
    }

    fun initSamsungSignIn(
        disclaimerAgreementRequestCode: Int,
        accessTokenRequestCode: Int
    ): Boolean {
        val available = SamsungSignInHandler.SamsungSignInAvailabilityChecker.isAvailable(flipboardActivity)
        if (available) {
            samsungHandler = SamsungSignInHandler(
                requestCodeDisclaimerAgreement = disclaimerAgreementRequestCode,
                requestCodeAccessToken = accessTokenRequestCode,
                resultListener = resultListener
            )
        }
        return available
    }

    fun initTwitterSignIn(): Boolean {
        twitterHandler = TwitterSignInHandler(resultListener)
        return true
    }

    fun restoreCredential(
        userIntentWasLogin: Boolean,
        credentialResultListener: CredentialSignInHandler.CredentialResultListener
    ): Boolean {
        // Returns false only when Google sign-in was never set up; with no network it still
        // returns true after logging the error under the flipboard method.
        val handler = googleHandler ?: return false

        if (FirstLaunchHelper.showNoNetworkDialog(flipboardActivity)) {
            ads.SignInManager.trackSignInError("no_network", SignInMethod.flipboard, userIntentWasLogin)
            return true
        }

        handler.requestCredential(flipboardActivity, credentialResultListener)
        return true
    }

    /**
     * Without a Google handler or a credential, the callback runs immediately so the caller is not
     * left waiting; otherwise it is handed to storeCredential.
     */
    fun saveCredential(userCredential: UserCredential?, onCredentialSaveComplete: () -> Unit) {
        val handler = googleHandler
        if (handler != null && userCredential != null) {
            handler.storeCredential(
                flipboardActivity,
                userCredential.email,
                userCredential.password,
                onCredentialSaveComplete
            )
        } else onCredentialSaveComplete()
    }

}
