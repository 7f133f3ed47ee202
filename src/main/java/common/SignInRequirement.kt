package common

import ads.SignInManager

/**
 * Whether the user has to sign in (or finish their account) before acting as an account holder,
 * e.g. creating a magazine: an anonymous user, or one whose account details are still pending.
 */
fun isSignInRequired(): Boolean = SignInManager.isPendingAccountDetails
