package app.signin

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.launch.LaunchFlow
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.internal.ServerProtocol
import com.facebook.login.LoginClient
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import devserver.ReturningUser.idleUntil
import flipboard.activities.AccountLoginActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.PlayServicesPresent

/**
 * Signing in with Google and with Facebook from the account screen as the app opens it (LaunchFlow.showLogin),
 * through the served SDKs: each SDK starts its sign-in activity, the test hands back what that activity
 * returns (the account or access token, in the form the SDK reads), and the app then signs in on the
 * stand-in server with the token (the server takes it as naming the account the service vouches for).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class])
class GoogleFacebookSignInTest : DevServerTest() {

    private class Opened(val host: Activity, val request: Intent, val screen: AccountLoginActivity)

    private fun openAccountScreen(): Opened {
        val host = Robolectric.buildActivity(ReturningUser.LoginHost::class.java).setup().get()
        LaunchFlow.showLogin(host, "test")
        val started = shadowOf(host).nextStartedActivityForResult
        return Opened(host, started.intent, Robolectric.buildActivity(AccountLoginActivity::class.java, started.intent).setup().get())
    }

    /** The screen signs in and finishes; its host gets the result. */
    private fun finishes(opened: Opened) {
        idleUntil { opened.screen.isFinishing }
        assertTrue(opened.screen.isFinishing)
        shadowOf(opened.host).receiveResult(opened.request, shadowOf(opened.screen).resultCode, shadowOf(opened.screen).resultIntent)
    }

    /** Google's sign-in activity, started by the screen, hands back the account picked (with a code for the app's server). */
    private fun googleAnswers(screen: AccountLoginActivity, email: String, name: String) {
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(SignInHubActivity::class.java.name, request.intent.component!!.className)
        val account = GoogleSignInAccount.zab( // the library's reader of its account's JSON form
            JSONObject()
                .put("id", "117" + email.hashCode().toUInt())
                .put("email", email)
                .put("displayName", name)
                .put("serverAuthCode", email)
                .put("expirationTime", (System.currentTimeMillis() / 1000 + 3600).toString())
                .put("obfuscatedIdentifier", email.substringBefore('@'))
                .put("grantedScopes", JSONArray(listOf("email", "profile")))
                .toString()
        )
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("googleSignInAccount", account))
    }

    @Test
    fun googleAccountMakesANewUser() {
        val opened = openAccountScreen()
        val screen = opened.screen
        val google = screen.findViewById<View>(R.id.account_login_google)
        assertEquals(View.VISIBLE, google.visibility)
        google.performClick()

        // Google's sign-in activity: Pat picks their Google account, which comes back with a code for the app's server.
        googleAnswers(screen, "pat.quinn@gmail.example", "Pat Quinn")

        finishes(opened)
        val made = DevServer.edit { it.userByLogin("pat.quinn@gmail.example")!!.deepCopy() }
        assertEquals("pat.quinn@gmail.example", made.getAsJsonObject("ssoAccounts").get("googleplus").asString)
        assertEquals(made.get("userid").asString, FlipboardManager.instance.currentUser.uid)
    }

    @Test
    fun facebookAccountLogsInTheUserLinkedToIt() {
        val opened = openAccountScreen()
        val screen = opened.screen
        // The SDK's own requests go to its Graph API on this machine.
        assertEquals("https://graph.localhost", ServerProtocol.getGraphUrlBase())
        screen.findViewById<View>(R.id.account_login_facebook).performClick()

        // Facebook's login activity: Owen allows what the app asks for and it hands back his access token.
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(FacebookActivity::class.java.name, request.intent.component!!.className)
        val login = request.intent.getBundleExtra("com.facebook.LoginFragment:Request")!!
            .getParcelable<LoginClient.Request>("request")!!
        assertTrue(login.permissions.containsAll(listOf("public_profile", "email"))) // the app's setting
        val token = AccessToken(
            "owen.marsh.fb", login.applicationId, "10002", login.permissions, null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null
        )
        shadowOf(screen).receiveResult(
            request.intent,
            Activity.RESULT_OK,
            Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(login, token))
        )

        finishes(opened)
        assertEquals("1002", FlipboardManager.instance.currentUser.uid)
        assertEquals("Owen Marsh", FlipboardManager.instance.currentUser.findAccount("flipboard")!!.name)
    }

    @Test
    fun googleAccountWithTheEmailOfAnotherUserIsRefused() {
        val screen = openAccountScreen().screen
        screen.findViewById<View>(R.id.account_login_google).performClick()
        // Tessa's Google account has the address of her account here, which no Google account is linked to.
        googleAnswers(screen, "tessa@mail.example", "Tessa Vale")

        val subtitle = screen.findViewById<TextView>(R.id.account_login_subtitle)
        idleUntil { subtitle.text.toString() == "That email is taken: log in with it first." }
        assertEquals("That email is taken: log in with it first.", subtitle.text.toString())
        assertFalse(screen.isFinishing)
        assertTrue(FlipboardManager.instance.currentUser.isAnonymous)
    }
}
