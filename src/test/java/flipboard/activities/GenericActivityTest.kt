package flipboard.activities

import android.view.View
import android.widget.EditText
import devserver.DevServer
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.Waits.waitFor

/**
 * The account pages as the account settings open them (GenericActivity.launch), for a signed-in
 * user, against the stand-in content server: a new password is saved once the current one is
 * right; a new email is saved and becomes the account's.
 */
@RunWith(RobolectricTestRunner::class)
class GenericActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        DevServer.start(app)
        // Tessa is signed in (her sync brings her accounts from the server).
        FlipboardManager.instance.setUser(User("1001"))
        waitFor { FlipboardManager.instance.currentUser.findAccount("flipboard") != null }
    }

    @After
    fun resetServer() {
        DevServer.reset()
    }

    /** Opened from a screen of the app, as the account settings open it. */
    private fun open(page: Int): GenericActivity {
        val host = Robolectric.buildActivity(AccountLoginActivityTest.HostActivity::class.java).setup().get()
        GenericActivity.launch(host, page)
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(GenericActivity::class.java, intent).setup().get()
    }

    private fun GenericActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun GenericActivity.tap(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun changePasswordChecksTheCurrentOne() {
        val screen = open(GenericActivity.PAGE_UPDATE_PASSWORD)
        assertEquals(app.getString(R.string.update_password), screen.page.title)

        screen.type(R.id.update_password_existing, "not-my-password")
        screen.type(R.id.update_password_new, "river-stone-4")
        screen.tap(R.id.update_password_button)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The current password is not right.", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)

        screen.type(R.id.update_password_existing, "garden-path-7")
        screen.tap(R.id.update_password_button)
        waitFor { screen.isFinishing }
        assertEquals("river-stone-4", DevServer.edit { it.users["1001"]!!.get("password").asString })
    }

    @Test
    fun changeEmailSavesTheNewAddress() {
        val screen = open(GenericActivity.PAGE_CHANGE_EMAIL)
        screen.type(R.id.change_email_new, "tessa.vale@mail.example")
        screen.type(R.id.change_email_password, "garden-path-7")
        screen.tap(R.id.change_email_button)
        waitFor { screen.isFinishing }

        assertEquals("tessa.vale@mail.example", DevServer.edit { it.users["1001"]!!.get("email").asString })
        assertEquals(
            "tessa.vale@mail.example",
            FlipboardManager.instance.currentUser.findAccount("flipboard")!!.email
        )
    }
}
