package app.signin

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import app.launch.LaunchFlow
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.internal.ServerProtocol
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import devserver.ReturningUser.idleUntil
import flipboard.activities.AccountLoginActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.FacebookAppSigned
import testing.PlayServicesPresent
import testing.SignInApps

/**
 * Signing in with Google and with Facebook from the account screen as the app opens it (LaunchFlow.showLogin),
 * through the served SDKs: each SDK's sign-in activity asks the device (Play services' account picker, the
 * Facebook app: stand-ins, testing.SignInApps), where the user picks the account, and the app then signs in on
 * the stand-in server with the token (the server takes it as naming the account the service vouches for).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServicesPresent::class, FacebookAppSigned::class])
class GoogleFacebookSignInTest : DevServerTest() {

    private class Opened(val host: Activity, val request: Intent, val screen: AccountLoginActivity)

    private fun openAccountScreen(): Opened {
        SignInApps.install()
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

    /** Google's sign-in activity, started by the screen, asks the device's Play services: the user picks [email] there. */
    private fun googlePicks(screen: AccountLoginActivity, email: String) {
        shadowOf(AccountManager.get(screen)).addAccount(Account(email, "com.google"))
        SignInApps.answer(screen) { hub ->
            assertEquals(SignInHubActivity::class.java, hub.javaClass)
            SignInApps.answer(hub) { SignInApps.tap(it, email) }
        }
    }

    @Test
    fun googleAccountMakesANewUser() {
        val opened = openAccountScreen()
        val screen = opened.screen
        val google = screen.findViewById<View>(R.id.account_login_google)
        assertEquals(View.VISIBLE, google.visibility)
        google.performClick()

        // Pat picks their Google account, which comes back with a code for the app's server.
        googlePicks(screen, "pat.quinn@gmail.example")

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

        // The SDK's login activity hands the login to the Facebook app, where Owen continues with his account.
        SignInApps.answer(screen) { login ->
            assertEquals(FacebookActivity::class.java, login.javaClass)
            SignInApps.answer(login) { SignInApps.tap(it, "Continue as owen.marsh.fb") }
        }

        finishes(opened)
        assertEquals("1002", FlipboardManager.instance.currentUser.uid)
        assertTrue(AccessToken.getCurrentAccessToken()!!.permissions.containsAll(listOf("public_profile", "email"))) // the app's setting
        assertEquals("Owen Marsh", FlipboardManager.instance.currentUser.findAccount("flipboard")!!.name)
    }

    @Test
    fun googleAccountWithTheEmailOfAnotherUserIsRefused() {
        val screen = openAccountScreen().screen
        screen.findViewById<View>(R.id.account_login_google).performClick()
        // Tessa's Google account has the address of her account here, which no Google account is linked to.
        googlePicks(screen, "tessa@mail.example")

        val subtitle = screen.findViewById<TextView>(R.id.account_login_subtitle)
        idleUntil { subtitle.text.toString() == "That email is taken: log in with it first." }
        assertEquals("That email is taken: log in with it first.", subtitle.text.toString())
        assertFalse(screen.isFinishing)
        assertTrue(FlipboardManager.instance.currentUser.isAnonymous)
    }
}
