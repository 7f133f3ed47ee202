package testing

import android.content.Context
import com.facebook.internal.FacebookSignatureValidator
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's Facebook app (the stand-in stubs/com/facebook/katana, as package com.facebook.katana) taken by the
 * Facebook SDK as Facebook's own: the SDK hands its login only to an app signed with Facebook's keys, which a
 * stand-in can't carry. A shadow for the start command's device and the tests that sign in with Facebook.
 */
@Implements(FacebookSignatureValidator::class)
class FacebookAppSigned {
    companion object {
        @JvmStatic
        @Implementation
        fun validateSignature(context: Context, packageName: String): Boolean = packageName == "com.facebook.katana"
    }
}
