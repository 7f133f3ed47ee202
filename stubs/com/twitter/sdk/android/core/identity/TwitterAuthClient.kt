// Stand-in for the login of Twitter's sign-in SDK (TwitterAuthClient and its login screen): the SDK is not served
// here and Twitter can't be reached. authorize() opens the login screen for a result; it answers from the Twitter
// account on the device (type "com.twitter.android.auth.login" in its AccountManager): the user lets the app use it,
// and the session goes back with an access token naming that account, which the stand-in content server
// (stubs/devserver) takes as the account Twitter vouches for. Back (a cancel), or no account on the device, ends
// the sign-in as a failure; onActivityResult hands the answer to the callback.
package com.twitter.sdk.android.core.identity

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession

class TwitterAuthClient {
    private var callback: Callback<TwitterSession>? = null

    /** The request code the login screen's result comes back with. */
    val requestCode: Int = 140

    fun authorize(activity: Activity, callback: Callback<TwitterSession>) {
        this.callback = callback
        activity.startActivityForResult(Intent(activity, TwitterLoginActivity::class.java), requestCode)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != this.requestCode) return
        val callback = callback ?: return
        this.callback = null
        val token = data?.getStringExtra(EXTRA_TOKEN)
        if (resultCode == Activity.RESULT_OK && token != null) {
            callback.success(Result(TwitterSession(TwitterAuthToken(token))))
        } else {
            callback.failure(TwitterException(data?.getStringExtra(EXTRA_ERROR) ?: "Authorization was cancelled."))
        }
    }

    companion object {
        internal const val EXTRA_TOKEN = "tk"
        internal const val EXTRA_ERROR = "auth_error"
    }
}

/** The login screen: lets the app use the device's Twitter account. */
class TwitterLoginActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = AccountManager.get(this).getAccountsByType("com.twitter.android.auth.login").firstOrNull()
        if (account == null) {
            setResult(RESULT_FIRST_USER, Intent().putExtra(TwitterAuthClient.EXTRA_ERROR, "No Twitter account is signed in on this device."))
            finish()
            return
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Let the app use your Twitter account @${account.name}?" })
            addView(Button(context).apply {
                text = "Authorize app"
                setOnClickListener {
                    setResult(RESULT_OK, Intent().putExtra(TwitterAuthClient.EXTRA_TOKEN, account.name))
                    finish()
                }
            })
        })
    }
}
