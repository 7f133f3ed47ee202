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
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * A community group on the stand-in server, opened as a section: its header shows its description
 * and member count and a Join button; joining goes through the group's join form (name, bio,
 * avatar) and makes the user a member on the server; the group opened again counts them; leaving
 * (confirmed) takes them out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class CommunityGroupTest : DevServerTest() {

    private val group = "flipboard/community%2Fwindowsill-growers"

    private fun members() = DevServer.edit { it.groupMembers(it.groups.getValue(group)) }

    private fun open(): SectionActivity = Robolectric.buildActivity(
        SectionActivity::class.java,
        SectionActivity.createIntent(RuntimeEnvironment.getApplication(), group, "test"),
    ).setup().get()

    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    private fun SectionActivity.text(id: Int): String? =
        window.decorView.all().filter { it.id == id }.map { (it as TextView).text.toString() }.firstOrNull()

    private fun SectionActivity.joinButton(): TextView? =
        window.decorView.all().firstOrNull { it.id == R.id.feed_header_community_join_container }
            ?.let { (it as ViewGroup).getChildAt(0) as? TextView }

    @Test
    fun joinThroughTheFormThenLeave() {
        ReturningUser.signIn("ruth@mail.example", "night-sky-5")
        val first = open()
        idleUntil(30_000) { first.joinButton()?.text == "Join" && first.text(R.id.metric_value) == "1" }
        assertEquals("Herbs and greens grown on a sill.", first.text(R.id.feed_header_community_subtitle))
        assertEquals("Join", first.joinButton()?.text)

        // Join: the group's form asks for a name and a bio (the avatar is the account's).
        first.joinButton()!!.performClick()
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val form = ShadowDialog.getLatestDialog() as Dialog
        form.findViewById<EditText>(R.id.community_group_join_full_name).setText("Ruth Calder")
        form.findViewById<EditText>(R.id.community_group_join_bio).setText("Basil and chives on the kitchen sill.")
        form.findViewById<View>(R.id.community_group_join_button).performClick()
        idleUntil(30_000) { first.joinButton()?.text == "Joined" }
        assertEquals("Joined", first.joinButton()?.text)
        assertEquals(listOf("1001", "1003"), members())

        // The group opened again counts the new member; leaving it, confirmed, takes them out.
        val second = open()
        idleUntil(30_000) { second.text(R.id.metric_value) == "2" && second.joinButton()?.text == "Joined" }
        assertEquals("2", second.text(R.id.metric_value))
        second.joinButton()!!.performClick()
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil(30_000) { second.joinButton()?.text == "Join" }
        assertEquals("Join", second.joinButton()?.text)
        assertEquals(listOf("1001"), members())
    }
}
