// Stand-in for Twitter's sign-in SDK (its core types; the login is identity/TwitterAuthClient): not served here. A
// signed-in session carries the account's access token; a sign-in ends in a Callback, with the session or a failure.
package com.twitter.sdk.android.core

class TwitterAuthToken(val token: String)

class TwitterSession(val authToken: TwitterAuthToken)

class Result<T>(val data: T)

open class TwitterException(message: String) : RuntimeException(message)

abstract class Callback<T> {
    abstract fun success(result: Result<T>)

    abstract fun failure(exception: TwitterException)
}
