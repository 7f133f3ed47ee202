package app.signin

import ads.SignInManager.SignInMethod

interface SignInResultListener {
    /**
     * tokenType and apiServerUrl are nullable; Facebook passes null for both.
     */
    fun onSignInSuccess(
        serviceId: String,
        token: String,
        tokenType: String?,
        apiServerUrl: String?
    )

    fun onSignInCancelled(signInMethod: SignInMethod)

    fun onSignInError(
        serviceId: String,
        errorMessage: String?,
        errorType: String?
    )
}
