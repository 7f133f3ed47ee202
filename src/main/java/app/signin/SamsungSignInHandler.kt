/*
 * Signs in through the Samsung account app installed on the device, using two activity round
 * trips. startSignIn opens the account app's disclaimer screen under the first request code. If
 * the user agrees, handleActivityResult fires a second intent asking for an access token plus
 * extra fields, and the reply under the second request code becomes a success or an error on the
 * listener. Both request codes come from the caller and must differ from each other and from other
 * handlers' codes, because results are matched by code alone. The companion decides availability
 * from a setting and from whether the package is installed.
 */
package app.signin

import ads.SignInManager.SignInMethod
import android.app.Activity
import android.content.Context
import android.content.Intent
import util.isPackageInstalled
import flipboard.core.R
import flipboard.service.AppSettings

internal class SamsungSignInHandler(
    private val requestCodeDisclaimerAgreement: Int,
    private val requestCodeAccessToken: Int,
    private val resultListener: SignInResultListener
) : ActivityResultHandler {

    override fun startSignIn(activity: Activity) {
        Intent().apply {
            setClassName(
                SAMSUNG_ACCOUNT_PACKAGE_NAME,
                SAMSUNG_ACCOUNT_ACTIVITY_NAME
            )
            putExtra(EXTRA_CLIENT_ID, SAMSUNG_SSO_APPLICATION_ID)
            putExtra(EXTRA_MODE, MODE_AGREE_TO_DISCLAIMER)
            putExtra(EXTRA_OSP_VER, OSP_VERSION)
        }.also {
            // The result comes back under requestCodeDisclaimerAgreement and is handled by the
            // first branch of handleActivityResult.
            activity.startActivityForResult(it, requestCodeDisclaimerAgreement)
        }
    }

    override fun handleActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean = when (requestCode) {
        requestCodeDisclaimerAgreement -> {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // A missing intent and a missing extra both count as not agreeing.
                    val isAgree = data
                        ?.getBooleanExtra(PARAM_IS_AGREE_TO_DISCLAIMER, false)
                        ?: false

                    if (isAgree) {
                        Intent(ACTION_REQUEST_ACCESSTOKEN).apply {
                            putExtra(EXTRA_CLIENT_ID, SAMSUNG_SSO_APPLICATION_ID)
                            // These keys ask the account app to return extra values, but only
                            // api_server_url is read back later.
                            putExtra(EXTRA_ADDITIONAL, arrayOf(
                                "api_server_url",
                                "auth_server_url",
                                "login_id",
                                "login_id_type"
                            ))
                        }.also {
                            activity.startActivityForResult(it, requestCodeAccessToken)
                        }
                    } else {
                        resultListener.onSignInError(
                            serviceId = "samsung",
                            errorMessage = activity.getString(R.string.samsung_sso_error_need_authorize_flipboard),
                            errorType = "need_agree_to_disclaimer"
                        )
                    }
                }
                Activity.RESULT_CANCELED -> {
                    resultListener.onSignInCancelled(SignInMethod.samsung)
                }
                else -> {
                    // Any result code from the disclaimer screen other than OK or CANCELED is
                    // reported as not being signed in to a Samsung account.
                    resultListener.onSignInError(
                        serviceId = "samsung",
                        errorMessage = activity.getString(R.string.samsung_sso_error_not_logged_in_samsung),
                        errorType = "not_logged_in_to_samsung_account"
                    )
                }
            }

            true
        }
        requestCodeAccessToken -> {
            // Unlike the disclaimer step, result codes other than OK and CANCELED are claimed here
            // without any listener call.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val accessToken = data?.getStringExtra(PARAM_ACCESS_TOKEN)

                    if (data != null && accessToken != null) {
                        val apiServerUrl = data.getStringExtra("api_server_url")?.let { apiUrl ->
                            if (apiUrl.startsWith("http")) {
                                apiUrl
                            } else {
                                "https://$apiUrl"
                            }
                        }
                        // SSO Token
                        resultListener.onSignInSuccess("samsung", accessToken, null, apiServerUrl)
                    } else {
                        resultListener.onSignInError("samsung", null, "empty_token")
                    }
                }
                Activity.RESULT_CANCELED -> {
                    resultListener.onSignInCancelled(SignInMethod.samsung)
                }
            }

            true
        }
        else -> false
    }

    companion object SamsungSignInAvailabilityChecker {
        private const val ACTION_REQUEST_ACCESSTOKEN = "com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN"
        private const val EXTRA_CLIENT_ID = "client_id"
        private const val EXTRA_MODE = "account_mode"
        private const val MODE_AGREE_TO_DISCLAIMER = "AGREE_TO_DISCLAIMER"
        private const val EXTRA_ADDITIONAL = "additional"
        private const val EXTRA_OSP_VER = "OSP_VER"
        private const val OSP_VERSION = "OSP_02"

        private const val SAMSUNG_SSO_APPLICATION_ID = "SAMSUNG_SSO_CLIENT_ID"

        private const val SAMSUNG_ACCOUNT_PACKAGE_NAME = "com.osp.app.signin"
        private const val SAMSUNG_ACCOUNT_ACTIVITY_NAME = "com.osp.app.signin.AccountView"

        private const val PARAM_ACCESS_TOKEN = "access_token"
        private const val PARAM_IS_AGREE_TO_DISCLAIMER = "is_agree_to_disclaimer"

        /**
         * Both the feature setting and an installed account package are required, and if either is
         * missing the handler is unavailable.
         */
        fun isAvailable(context: Context): Boolean =
            AppSettings.current().enableSamsungSso &&
                context.isPackageInstalled(SAMSUNG_ACCOUNT_PACKAGE_NAME)
    }
}
