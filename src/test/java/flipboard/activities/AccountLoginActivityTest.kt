package flipboard.activities

import ads.SignInManager
import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.launch.LoginResult
import devserver.DevServer
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.Waits.waitFor

/**
 * The account screen as the app opens it (for a result, from one of its screens), against the
 * stand-in content server: signing up makes the account on the server and signs the app in as that
 * user; logging in signs in to an existing account; a taken email, an empty field and a wrong
 * password are refused with the app's messages.
 */
@RunWith(RobolectricTestRunner::class)
class AccountLoginActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        DevServer.start(app)
    }

    @After
    fun resetServer() {
        DevServer.reset()
    }

    /** A screen of the app that needs an account (as the follow and comment screens do). */
    class HostActivity : FlipboardActivity()

    private class Opened(val host: FlipboardActivity, val screen: AccountLoginActivity, val requestIntent: android.content.Intent)

    private var result: LoginResult? = null

    private fun open(): Opened {
        val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        AccountLoginActivity.startForResult(host, "settings") { result = it }
        val started = shadowOf(host).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(AccountLoginActivity::class.java, started.intent).setup().get()
        return Opened(host, screen, started.intent)
    }

    /** Runs the main thread's work until [done] (the server answers on its own threads). */

    private fun AccountLoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun AccountLoginActivity.tap(id: Int) = findViewById<View>(id).performClick()
    private fun AccountLoginActivity.error() = findViewById<TextView>(R.id.account_login_error).text.toString()

    /** The screen's result goes back to the screen that opened it, as Android delivers it. */
    private fun deliverResult(opened: Opened): LoginResult {
        val shadow = shadowOf(opened.screen)
        assertTrue(opened.screen.isFinishing)
        shadowOf(opened.host).receiveResult(opened.requestIntent, shadow.resultCode, shadow.resultIntent)
        return result!!
    }

    @Test
    fun signUpWithEmailMakesTheAccountAndSignsIn() {
        val opened = open()
        val screen = opened.screen
        screen.tap(R.id.account_login_signup_email)

        screen.tap(R.id.account_login_submit)
        assertEquals(app.getString(R.string.account_login_fields_empty), screen.error())

        screen.type(R.id.account_login_name, "Mara Lind")
        screen.type(R.id.account_login_email, "tessa@mail.example")
        screen.type(R.id.account_login_password, "seven-lakes-2")
        screen.tap(R.id.account_login_submit)
        waitFor { screen.error().isNotEmpty() }
        assertEquals(app.getString(R.string.account_login_email_taken), screen.error())

        screen.type(R.id.account_login_email, "mara@mail.example")
        screen.tap(R.id.account_login_submit)
        waitFor { screen.isFinishing }

        val login = deliverResult(opened)
        assertEquals(Activity.RESULT_OK, login.resultCode)
        assertTrue(login.isSignUpOrLoginCompleted)
        assertFalse(login.loggedIntoExistingAccount)

        val stored = DevServer.edit { state -> state.userByLogin("mara@mail.example") }!!
        assertEquals("Mara Lind", stored.get("realName").asString)
        val user = FlipboardManager.instance.currentUser
        assertEquals(stored.get("userid").asString, user.uid)
        assertTrue(user.isLoggedIn)
        assertEquals("mara@mail.example", user.findAccount("flipboard")!!.email)
    }

    @Test
    fun logInRefusesAWrongPasswordThenSignsIn() {
        val opened = open()
        val screen = opened.screen
        screen.tap(R.id.account_login_login_email)

        screen.type(R.id.account_login_email, "tessa@mail.example")
        screen.type(R.id.account_login_password, "wrong-password")
        screen.tap(R.id.account_login_submit)
        waitFor { screen.error().isNotEmpty() }
        assertEquals(app.getString(R.string.generic_unauthorized_err_msg), screen.error())
        assertFalse(FlipboardManager.instance.currentUser.isLoggedIn)

        screen.type(R.id.account_login_password, "garden-path-7")
        screen.tap(R.id.account_login_submit)
        waitFor { screen.isFinishing }

        val login = deliverResult(opened)
        assertTrue(login.isSignUpOrLoginCompleted)
        assertTrue(login.loggedIntoExistingAccount)
        val user = FlipboardManager.instance.currentUser
        assertEquals("1001", user.uid)
        assertEquals("Tessa Vale", user.findAccount("flipboard")!!.name)
    }

    /** Tessa logs in with her password; a later sync of her account (as the app starts one) does not report the login again. */
    @Test
    fun aLaterSyncDoesNotReportTheLoginAgain() {
        var successes = 0
        SignInManager.loginWithPassword("tessa@mail.example", "garden-path-7", null, false, object : SignInManager.ResultListener {
            override fun onSuccess(signInMethod: SignInManager.SignInMethod, isExistingUser: Boolean, userCredential: SignInManager.UserCredential?) {
                successes++
            }
            override fun onError(errorMessage: String?, authFailedUserCredential: SignInManager.UserCredential?) {
                throw AssertionError(errorMessage)
            }
        })
        waitFor { successes > 0 }

        var synced = false
        FlipboardManager.instance.currentUser.syncUser(object : User.SyncUserCallback<Any?> {
            override fun onSuccess(result: Any?) { synced = true }
            override fun onError(msg: String?) { synced = true }
        })
        waitFor { synced }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, successes)
    }
}
