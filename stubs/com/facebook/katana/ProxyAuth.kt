// Stand-in for the Facebook app's login, which the Facebook SDK's native login (facebook-login, behind app/signin/
// FacebookSignInHandler) asks for an access token (the activity com.facebook.katana.ProxyAuth of the package
// com.facebook.katana): that app is not on this device. It answers from the Facebook accounts on the device (type
// "com.facebook.auth.login" in its AccountManager): the one the user continues as goes back as the SDK reads the
// app's answer, with an access token naming that account, which the stand-in content server (stubs/devserver) takes
// as the account Facebook vouches for, and the permissions asked for as granted. Back cancels.
package com.facebook.katana

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class ProxyAuth : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply { text = "Log in to the app with Facebook" })
            for (account in AccountManager.get(context).getAccountsByType("com.facebook.auth.login")) {
                addView(Button(context).apply {
                    text = "Continue as ${account.name}"
                    setOnClickListener { answer(account.name) }
                })
            }
        })
    }

    private fun answer(account: String) {
        // The signed request carries the account's id, the one part of it the SDK reads.
        val payload = Base64.encodeToString(JSONObject().put("user_id", account).toString().toByteArray(), Base64.NO_WRAP)
        setResult(
            RESULT_OK,
            Intent()
                .putExtra("access_token", account)
                .putExtra("expires_in", (60L * 24 * 3600).toString())
                .putExtra("signed_request", "unsigned.$payload")
                .putExtra("granted_scopes", intent.getStringExtra("scope"))
                .putExtra("graph_domain", "facebook")
        )
        finish()
    }
}
