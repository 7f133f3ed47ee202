package flipboard.gui.section

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.topicheader.TopicHeaderView
import com.google.android.material.tabs.TabLayout
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import settings.NglSettings
import testing.Drawing
import testing.FlipPages.all
import testing.FlipPages.shownPage
import testing.FlipPages.waitFor

/**
 * A topic read as flipped pages: its first page carries the topic's own header (TopicHeaderView,
 * in the room the paginator leaves for it) with its back arrow, the topic's name, follow and the subsections bar;
 * following from it is kept on the server (unfollowing too, once confirmed); followed, it opens again
 * as pages, and a subsection picked in the bar shows its own pages.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TopicHeaderPageTest : DevServerTest() {

    private val cycling = "flipboard/topic%2Fcycling"

    @Before
    fun flipMode() {
        NglSettings.isNglEnabled = false
        ReturningUser.signIn()
    }

    private fun header(activity: SectionActivity): TopicHeaderView? =
        shownPage(activity)?.headerView?.let { all(it, TopicHeaderView::class.java).firstOrNull() }

    private fun tabs(header: TopicHeaderView): TabLayout = all(header, TabLayout::class.java).single()

    @Test
    fun aTopicsFirstPageShowsItsHeaderWithFollowAndSubsections() {
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), cycling, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        waitFor { header(activity) != null }

        val header = header(activity)!!
        assertEquals("# Cycling", header.findViewById<TextView>(R.id.topic_header_tag).text.toString())
        // The header stands in for the page's toolbar.
        assertNull(shownPage(activity)!!.headerView!!.toolbar)
        val bar = tabs(header)
        assertEquals(listOf("Cycling", "Birdwatching"), (0 until bar.tabCount).map { bar.getTabAt(it)!!.text.toString() })
        assertEquals(0, bar.selectedTabPosition)

        assertTrue(Drawing.showsOnItsBackground(header.findViewById(R.id.topic_header_back_button)))

        // Follow (the server gives no app version for invitations, so none is offered in its
        // place): the server keeps it.
        assertEquals(View.VISIBLE, header.findViewById<View>(R.id.topic_header_follow_button).visibility)
        header.findViewById<TextView>(R.id.follow_button_internal).performClick()
        waitFor { DevServer.edit { state -> cycling in state.follows["1001"].orEmpty() } }
        assertTrue(DevServer.edit { state -> cycling in state.follows["1001"].orEmpty() })
        // The user's sections (Following) hold the topic under its name.
        assertEquals("Cycling", FlipboardManager.instance.currentUser.findSection(cycling)?.title)

        // Unfollow asks first: Cancel keeps the topic followed, Unfollow takes it off.
        fun unfollow(button: Int) {
            header.findViewById<View>(R.id.following_button_internal).performClick()
            waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        }
        fun followedOnServer() = DevServer.edit { state -> cycling in state.follows["1001"].orEmpty() }
        unfollow(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(FlipboardManager.instance.currentUser.findSection(cycling) != null && followedOnServer())
        unfollow(DialogInterface.BUTTON_POSITIVE)
        waitFor { !followedOnServer() }
        assertTrue(FlipboardManager.instance.currentUser.findSection(cycling) == null && !followedOnServer())

        // A subsection picked in the bar: its pages, its first page with the header again.
        bar.getTabAt(1)!!.select()
        waitFor { shownPage(activity)?.items?.any { it.title == "Feeder birds to look for in December" } == true && header(activity) != null }
        assertEquals(listOf("Feeder birds to look for in December"), shownPage(activity)!!.items.map { it.title })
        assertEquals(1, tabs(header(activity)!!).selectedTabPosition)
    }

    @Test
    fun aFollowedTopicOpensAgainAsPagesWithItsTabs() {
        fun open() = Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(RuntimeEnvironment.getApplication(), cycling, "test")).setup().get()
        var activity = open()
        waitFor { header(activity) != null }
        header(activity)!!.findViewById<TextView>(R.id.follow_button_internal).performClick()
        waitFor { DevServer.edit { state -> cycling in state.follows["1001"].orEmpty() } }
        activity.finish()
        activity = open()
        waitFor { header(activity) != null }
        assertEquals(2, tabs(header(activity)!!).tabCount)
    }
}
