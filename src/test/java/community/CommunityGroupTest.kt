package community

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import devserver.ReturningUser.idleUntil
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.board.HomeCarouselActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * A community group on the stand-in server, opened as a user reaches it: Owen's notification that
 * Tessa added his post to it (home's notifications tab) opens its feed. Its header shows its
 * description and member count and a Join button; joining goes through the group's join form
 * (name, bio, avatar) and makes the user a member on the server; the group opened again counts
 * them; leaving (confirmed) takes them out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class CommunityGroupTest : DevServerTest() {

    private val group = "flipboard/community%2Fwindowsill-growers"

    private fun members() = DevServer.edit { it.groupMembers(it.groups.getValue(group)) }

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun SectionActivity.text(id: Int): String? =
        window.decorView.all().filter { it.id == id }.map { (it as TextView).text.toString() }.firstOrNull()

    private fun SectionActivity.joinButton(): TextView? =
        window.decorView.all().firstOrNull { it.id == R.id.feed_header_community_join_container }
            ?.let { (it as ViewGroup).getChildAt(0) as? TextView }

    @Test
    fun joinThroughTheFormThenLeave() {
        val home = openOwensHome()
        val first = openGroup(home)
        idleUntil(30_000) { first.joinButton()?.text == "Join" && first.text(R.id.metric_value) == "1" }
        assertEquals("Member", first.text(R.id.metric_name))
        assertEquals("Herbs and greens grown on a sill.", first.text(R.id.feed_header_community_subtitle))
        assertEquals("Join", first.joinButton()?.text)

        // Join: the group's form asks for a name, a bio and a picture, filled in from his account;
        // without a bio it can't be sent.
        first.joinButton()!!.performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val form = ShadowDialog.getLatestDialog() as Dialog
        assertEquals("Owen Marsh", form.findViewById<EditText>(R.id.community_group_join_full_name).text.toString())
        val bio = form.findViewById<EditText>(R.id.community_group_join_bio)
        val send = form.findViewById<View>(R.id.community_group_join_button)
        bio.setText(" ")
        assertFalse(send.isEnabled)
        bio.setText("Basil on the workshop sill.")
        assertTrue(send.isEnabled)
        send.performClick()
        idleUntil(30_000) { first.joinButton()?.text == "Joined" }
        assertEquals("Joined", first.joinButton()?.text)
        assertEquals(listOf("1001", "1002"), members())

        // The group opened again counts the new member; leaving it, confirmed, takes them out.
        val second = openGroup(home)
        idleUntil(30_000) { second.text(R.id.metric_value) == "2" && second.joinButton()?.text == "Joined" }
        assertEquals("2", second.text(R.id.metric_value))
        assertEquals("Members", second.text(R.id.metric_name))
        second.joinButton()!!.performClick()
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(30_000) { second.joinButton()?.text == "Join" }
        assertEquals("Join", second.joinButton()?.text)
        assertEquals(listOf("1001"), members())
    }

    companion object {
        /** Owen, no member of the group, signs in: his home. */
        fun openOwensHome(): HomeCarouselActivity = ReturningUser.openHome("owen@mail.example", "oak-and-iron-3").get()

        /** The group's feed, opened from [home]'s notifications tab by the row of Tessa's add to it. */
        fun openGroup(home: HomeCarouselActivity): SectionActivity {
            ReturningUser.notificationRow(home, "Tessa Vale added your post to Windowsill Growers").performClick()
            return Robolectric.buildActivity(SectionActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        }
    }
}
