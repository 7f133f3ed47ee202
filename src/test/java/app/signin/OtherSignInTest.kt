package app.signin

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.launch.LaunchFlow
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import devserver.ReturningUser.idleUntil
import flipboard.activities.AccountLoginActivity
import flipboard.activities.LaunchActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.SignInApps

/**
 * Signing in without a password, from the account screen as the app opens it (LaunchFlow.showLogin):
 * with a Samsung account (the device's Samsung account app, a stand-in, hands over a token that
 * the stand-in server takes for the user linked to it), with Twitter (its login, a stand-in, lets the
 * app use the device's Twitter account, as a token the server takes alike), and with the login link
 * the server mails (it works once).
 */
@RunWith(RobolectricTestRunner::class)
class OtherSignInTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    private class Opened(val host: Activity, val request: Intent, val screen: AccountLoginActivity)

    private fun openAccountScreen(): Opened {
        SignInApps.install()
        val host = Robolectric.buildActivity(ReturningUser.LoginHost::class.java).setup().get()
        LaunchFlow.showLogin(host, "test")
        val started = shadowOf(host).nextStartedActivityForResult
        return Opened(host, started.intent, Robolectric.buildActivity(AccountLoginActivity::class.java, started.intent).setup().get())
    }

    /** The screen signs in and finishes; its host gets the result, and the user is [uid], [name]. */
    private fun signsIn(opened: Opened, uid: String, name: String) {
        idleUntil { opened.screen.isFinishing }
        assertTrue(opened.screen.isFinishing)
        shadowOf(opened.host).receiveResult(opened.request, shadowOf(opened.screen).resultCode, shadowOf(opened.screen).resultIntent)
        assertEquals(uid, FlipboardManager.instance.currentUser.uid)
        assertEquals(name, FlipboardManager.instance.currentUser.findAccount("flipboard")!!.name)
    }

    @Test
    fun samsungAccountSignsInTheUserLinkedToIt() {
        // The device has the Samsung account app, signed in to Ruth's Samsung account.
        val opened = openAccountScreen()
        val screen = opened.screen
        screen.findViewById<View>(R.id.account_login_samsung).performClick()
        // Samsung's app asks her to let this app use her account (she agrees), then hands over a token.
        SignInApps.answer(screen) { it.findViewById<View>(android.R.id.button1).performClick() }
        SignInApps.answer(screen) { }

        signsIn(opened, "1003", "Ruth Calder")
        // The app goes on as after any login: it starts anew.
        assertEquals(LaunchActivity::class.java.name, shadowOf(opened.host).nextStartedActivity.component!!.className)
    }

    @Test
    fun twitterAccountSignsInTheUserLinkedToIt() {
        val opened = openAccountScreen()
        val screen = opened.screen
        val twitter = screen.findViewById<View>(R.id.account_login_twitter)
        // Ruth leaves Twitter's login (back): the screen offers the ways again, telling of no error.
        val subtitle = screen.findViewById<TextView>(R.id.account_login_subtitle).text.toString()
        twitter.performClick()
        SignInApps.answer(screen) { it.onBackPressed() }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.account_login_progress).visibility)
        assertEquals(subtitle, screen.findViewById<TextView>(R.id.account_login_subtitle).text.toString())
        assertFalse(screen.isFinishing)
        // Then she lets the app use her Twitter account.
        twitter.performClick()
        SignInApps.answer(screen) { SignInApps.tap(it, "Authorize app") }

        signsIn(opened, "1003", "Ruth Calder")
    }

    @Test
    fun loginLinkFromTheMailSignsIn() {
        val screen = openAccountScreen().screen
        screen.findViewById<View>(R.id.account_login_login_email).performClick()
        screen.findViewById<EditText>(R.id.account_login_email).setText("tessa@mail.example")
        screen.findViewById<View>(R.id.account_login_magic_link).performClick()
        val checkEmail = screen.findViewById<View>(R.id.account_login_check_email)
        idleUntil { checkEmail.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, checkEmail.visibility)

        // Tessa opens the link in the mail: Android hands it to the app's account screen.
        val link = DevServer.edit { it.userByLogin("tessa@mail.example")!!.get("mailedLoginLink").asString }
        val open = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(AccountLoginActivity::class.java.name, app.packageManager.resolveActivity(open, 0)!!.activityInfo.name)
        val fromLink = Robolectric.buildActivity(AccountLoginActivity::class.java, open).setup().get()

        idleUntil { fromLink.isFinishing }
        assertTrue(fromLink.isFinishing)
        assertEquals("1001", FlipboardManager.instance.currentUser.uid)
        assertEquals(LaunchActivity::class.java.name, shadowOf(fromLink).nextStartedActivity.component!!.className)

        // The link works once: opened again, it is refused with the app's message.
        val again = Robolectric.buildActivity(AccountLoginActivity::class.java, Intent(open)).setup().get()
        val error = again.findViewById<TextView>(R.id.account_login_error)
        idleUntil { error.text.isNotEmpty() }
        assertEquals(app.getString(R.string.generic_unauthorized_err_msg), error.text.toString())
        assertFalse(again.isFinishing)
    }
}
