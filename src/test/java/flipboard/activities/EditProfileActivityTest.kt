/*
 * Signs in user 1001, opens the edit-profile screen and checks that the username field starts with
 * the account's screen name. It then types a taken username, waits for the input's error and
 * checks that save stays disabled, and after that types a free username, name and bio and saves.
 * Last, it reads the server's stored user record and the local account to see the new values. The
 * checks run asynchronously, so every step that depends on them polls with waitFor.
 */
package flipboard.activities

import android.content.Intent
import android.view.View
import android.widget.EditText
import devserver.DevServer
import devserver.DevServerTest
import flipboard.core.R
import flipboard.gui.UsernameTextInput
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.Waits.waitFor

/**
 * The edit-profile screen as the account settings open it, for a signed-in user, against the
 * stand-in content server: a username someone has is refused (the save button stays off); a new
 * name, username and bio are saved on the server and shown on the account.
 */
@RunWith(RobolectricTestRunner::class)
class EditProfileActivityTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun editProfileRefusesATakenUsernameAndSavesTheRest() {
        FlipboardManager.instance.setUser(User("1001"))
        // The account is loaded from the server after setUser, so the screen is only opened once
        // findAccount returns it. Otherwise the fields would open empty.
        waitFor { FlipboardManager.instance.currentUser.findAccount("flipboard") != null }

        val screen = Robolectric.buildActivity(EditProfileActivity::class.java, Intent(app, EditProfileActivity::class.java)).setup().get()
        val username = screen.findViewById<EditText>(R.id.edit_profile_username_edit_text)
        val usernameInput = screen.findViewById<UsernameTextInput>(R.id.edit_profile_username_text_input)
        val save = screen.findViewById<View>(R.id.edit_profile_save_button)
        assertEquals("tessa", username.text.toString())

        username.setText("owen")
        // The username check answers later; the input shows the taken reason as its error text,
        // and the save button stays disabled while it does.
        waitFor { usernameInput.error?.toString() == app.getString(R.string.fl_account_reason_taken) }
        assertFalse(save.isEnabled)

        username.setText("tessa_grows")
        // A free username clears the refusal; save is only enabled after the check passes.
        waitFor { save.isEnabled }
        screen.findViewById<EditText>(R.id.edit_profile_name_edit_text).setText("Tessa Vale-Reyes")
        screen.findViewById<EditText>(R.id.edit_profile_bio_edit_text).setText("Grows tomatoes and beans.")
        // Name and bio are set before the tap, so a single save sends all three fields. The screen
        // finishing marks that the save has completed.
        save.performClick()
        waitFor { screen.isFinishing }

        // The stored record keeps the bio under description and the name under realName.
        val stored = DevServer.edit { it.users["1001"]!! }
        assertEquals("tessa_grows", stored.get("username").asString)
        assertEquals("Tessa Vale-Reyes", stored.get("realName").asString)
        assertEquals("Grows tomatoes and beans.", stored.get("description").asString)
        // The local account must show the new name and username as well, not only the server.
        val account = FlipboardManager.instance.currentUser.findAccount("flipboard")!!
        assertEquals("Tessa Vale-Reyes", account.name)
        assertEquals("tessa_grows", account.screenName)
    }
}
