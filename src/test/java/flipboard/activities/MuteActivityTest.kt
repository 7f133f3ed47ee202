/*
 * Seeds a muted author and a muted source domain into user 1001's state on DevServer, then signs
 * that user in and waits until the user's state reports two mutes. The seeding has to come first,
 * because the sign-in sync is what brings the mutes to the device. The settings row then opens
 * MuteActivity for a result; the test builds it from that intent and keeps its controller so it
 * can pause the screen later. After laying out the list and reading the names, the test unmutes
 * the second row, finishes and pauses the screen, and polls the server until only the author is
 * gone.
 */
package flipboard.activities

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.settings.SettingsScreens.open
import app.settings.SettingsScreens.row
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import flipboard.core.R
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.Waits.waitFor

/**
 * The muted sources and authors as the settings open them, for a signed-in user whose state is on
 * the stand-in server: the list shows what she muted, and what she unmutes is gone from the server
 * once she leaves the screen.
 */
@RunWith(RobolectricTestRunner::class)
class MuteActivityTest : DevServerTest() {

    /**
     * A getter, so each access returns the application Robolectric set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun mutedAuthorsAndDomainsAreListedAndUnmutedOnTheServer() {
        // Tessa muted Owen and a domain earlier.
        DevServer.edit {
            // Adds both arrays to the "data" object of user 1001's state; the mutes are later read
            // back from that object.
            it.userState("1001").getAsJsonObject("data").apply {
                // A single author entry; its display name is the text the list row is expected to
                // show.
                add("mutedAuthors", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("serviceName", "flipboard")
                        addProperty("authorID", "1002")
                        addProperty("authorUsername", "owen")
                        addProperty("authorDisplayName", "Owen Marsh")
                    })
                })
                // A muted domain is a bare string, not an object like the author entry.
                add("mutedSourceDomains", JsonArray().apply { add("loud.example") })
            }
        }
        // The user is signed in only after the seeding, so the state the sync fetches already
        // holds both mutes.
        FlipboardManager.instance.setUser(User("1001"))
        // One author plus one domain gives a muteCount of 2; waitFor polls until the synced state
        // arrives.
        waitFor { FlipboardManager.instance.currentUser.getUserState().state.muteCount == 2 }

        val settings = open()
        val mutedRow = settings.row(R.string.settings_muted_authors_title)
        // The summary uses the plural format with a count of 2.
        assertEquals(app.getString(R.string.settings_muted_authors_plural_format, 2), mutedRow.summary)
        mutedRow.performClick()
        // The row starts MuteActivity for a result, so its intent is read from
        // nextStartedActivityForResult rather than nextStartedActivity.
        val started = shadowOf(settings).nextStartedActivityForResult
        // The controller is kept so that pause() can be driven after finish().
        val controller = Robolectric.buildActivity(MuteActivity::class.java, started.intent).setup()
        val screen = controller.get()

        val list = screen.findViewById<RecyclerView>(R.id.mute_list)
        // The adapter is filled after setup, so the test waits for both entries before laying out.
        waitFor { list.adapter?.itemCount == 2 }
        // A RecyclerView creates its child rows only on layout, so it is measured and laid out at
        // a fixed 1080x1920.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.mute_list_item_name).text.toString() }
        // The domain is listed before the author; the unmute below relies on the author being at
        // child index 1.
        assertEquals(listOf("loud.example", "Owen Marsh"), names)

        // Unmute Owen, then leave the screen.
        list.getChildAt(1).findViewById<Button>(R.id.mute_list_item_mute).performClick()
        // Finishing and then pausing is the path out of the screen, and the server is checked only
        // after it.
        screen.finish()
        controller.pause()
        // The check passes only when the author array is empty and the domain array still holds
        // its one entry, so only the unmuted entry is gone.
        waitFor {
            DevServer.edit { s ->
                val data = s.userState("1001").getAsJsonObject("data")
                data.getAsJsonArray("mutedAuthors").size() == 0 && data.getAsJsonArray("mutedSourceDomains").size() == 1
            }
        }
    }
}
