// Stand-in for the device's Google Play services where Google sign-in asks which account to use: Play services are
// not on this device. The library's own sign-in activity (SignInHubActivity) hands the request on to the package
// com.google.android.gms (action com.google.android.gms.auth.GOOGLE_SIGN_IN); this picker answers it as the
// device's does: it lists the Google accounts on the device (type "com.google" in its AccountManager), and the one
// tapped goes back as the signed-in account, with the scopes asked for and, when the app asked for one, a server
// auth code naming that account, which the stand-in content server (stubs/devserver) takes as the account Google
// vouches for. Back cancels. It sits in the library's package: the account types of its answer have package-private
// constructors.
package com.google.android.gms.auth.api.signin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration
import com.google.android.gms.common.api.CommonStatusCodes

class SignInAccountPicker : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Until an account is picked, leaving (back) is a cancelled sign-in.
        setResult(RESULT_CANCELED, Intent().putExtra("errorCode", CommonStatusCodes.CANCELED))
        @Suppress("DEPRECATION")
        val options = intent.getParcelableExtra<SignInConfiguration>("config")?.zba()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Choose an account" })
            for (account in AccountManager.get(context).getAccountsByType("com.google")) {
                addView(Button(context).apply {
                    text = account.name
                    setOnClickListener { pick(account.name, options) }
                })
            }
        })
    }

    private fun pick(email: String, options: GoogleSignInOptions?) {
        val id = email.hashCode().toUInt().toString()
        val code = email.takeIf { options?.isServerAuthCodeRequested == true }
        val expires = System.currentTimeMillis() / 1000 + 3600
        val account = GoogleSignInAccount(3, id, null, email, null, null, code, expires, id, options?.scopes.orEmpty(), null, null)
        setResult(RESULT_OK, Intent().putExtra("signInAccount", SignInAccount(email, account, id)))
        finish()
    }
}
