// Stand-in for the Samsung account app, which the app's Samsung sign-in (app/signin/
// SamsungSignInHandler) asks for a token: that app is not on this device. It answers from the
// Samsung account signed in on the device (an account of type "com.osp.app.signin" in the
// device's AccountManager), as the app does: the disclaimer request asks the user to let the
// asking app use it (Agree / Cancel; with no account signed in the answer is "not signed in"), and
// the token request hands back at once a token naming that account (its name), which the stand-in
// content server (stubs/devserver) takes as the account the service vouches for.
package com.osp.app.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class AccountView : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE).firstOrNull()
        if (account == null) {
            setResult(RESULT_NOT_SIGNED_IN)
            finish()
            return
        }
        if (intent.action == ACTION_REQUEST_ACCESSTOKEN) {
            setResult(RESULT_OK, Intent().putExtra("access_token", account.name))
            finish()
            return
        }
        // The disclaimer: the asking app may use this account to sign in.
        val client = intent.getStringExtra("client_id") ?: "This app"
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = "$client wants to use your Samsung account ${account.name} to sign in."
            })
            // Agree is button1, Cancel button2 (as in a dialog).
            addView(Button(context).apply {
                id = android.R.id.button1
                text = "Agree"
                setOnClickListener { answer(true) }
            })
            addView(Button(context).apply {
                id = android.R.id.button2
                text = "Cancel"
                setOnClickListener {
                    setResult(RESULT_CANCELED)
                    finish()
                }
            })
        })
    }

    private fun answer(agreed: Boolean) {
        setResult(RESULT_OK, Intent().putExtra("is_agree_to_disclaimer", agreed))
        finish()
    }

    companion object {
        const val ACCOUNT_TYPE = "com.osp.app.signin"
        const val ACTION_REQUEST_ACCESSTOKEN = "com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN"
        /** The answer when no Samsung account is signed in on the device. */
        const val RESULT_NOT_SIGNED_IN = RESULT_FIRST_USER
    }
}
