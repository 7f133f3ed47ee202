/*
 * Shared contract for sign-in handlers: start a sign-in from an Activity, then claim matching
 * activity results by returning true.
 */
package app.signin

import android.app.Activity
import android.content.Intent

internal interface ActivityResultHandler {
    fun startSignIn(activity: Activity)

    fun handleActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ): Boolean
}
