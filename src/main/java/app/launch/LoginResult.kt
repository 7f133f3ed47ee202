/*
 * Login outcome: success gates the restart of LaunchActivity, and loggedIntoExistingAccount picks
 * the branch in handleLoginComplete.
 */
package app.launch

import android.content.Intent

data class LoginResult(
    val resultCode: Int,
    val success: Boolean,
    val isSignUpOrLoginCompleted: Boolean,
    val loggedIntoExistingAccount: Boolean,
    val data: Intent?
)
