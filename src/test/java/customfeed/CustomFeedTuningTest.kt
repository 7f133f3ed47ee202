/*
 * Tunes a custom feed from one of its items against the dev server. The test seeds user 1001's
 * boards with a feed of gardening and astronomy topics and opens it as SectionActivity through
 * SectionLinkNavigator. It finds the garlic item's row, opens the row's overflow menu and then the
 * tune entry. It then drives the Compose tuning screen in ComposeBridgeActivity by the text of its
 * nodes. After Update it checks the filter stored on the server and waits for the still-open feed
 * to reload with only the astronomy items. The row helper lays the window out by hand so the list
 * has children to search.
 */
package customfeed

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import testing.ComposeNodes.click
import testing.ComposeNodes.waitFor
import devserver.DevServer
import devserver.DevServerTest
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.section.SectionLinkNavigator
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Tuning a custom feed for one of its items, from the item's menu in the feed: the item's website
 * left out is stored on the stand-in server with the feed, and the feed no longer shows its items.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CustomFeedTuningTest : DevServerTest() {

    /** Frames run only as the clock moves on (the update button's spinner would draw frames without end). */
    @Before
    fun pauseFrames() {
        // With the choreographer paused, a frame runs only when the clock advances, 16 ms per
        // frame.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    @Test
    fun leavingAnItemsWebsiteOutIsStoredAndTheFeedDropsItsItems() {
        // The user is set directly by id; the test does no sign-in.
        FlipboardManager.instance.currentUser = User(TESSA)
        // Tessa's custom feed of gardening (news.example's items) and astronomy (skies.example's).
        DevServer.edit { state ->
            state.boards.getOrPut(TESSA) { mutableListOf() } += JsonObject().apply {
                addProperty("boardId", "board-sky")
                // FEED is the id opened below and the key used later to read the board back from
                // the server.
                addProperty("remoteid", FEED)
                addProperty("title", "Sky and soil")
                addProperty("feedType", "board")
                addProperty("service", "flipboard")
                addProperty("version", 1)
                addProperty("ownerid", TESSA)
                // Set to age here; the expected astronomy titles are listed newest first.
                addProperty("ranking", "age")
                add("subsections", JsonArray().apply {
                    // Each subsection is a topic object with its remoteid, title and feedType.
                    listOf("flipboard/topic%2Fgardening" to "Gardening", "flipboard/topic%2Fastronomy" to "Astronomy").forEach { (id, title) ->
                        add(JsonObject().apply { addProperty("remoteid", id); addProperty("title", title); addProperty("feedType", "topic") })
                    }
                })
            }
        }
        // Opened as the custom feeds tab opens a feed.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // open starts the feed's activity from host; the intent is taken from host's next started
        // activity on the following line.
        SectionLinkNavigator.forRemoteId(FEED, "board", "Sky and soil", "flipboard").open(host, "test")
        val feed = Robolectric.buildActivity(SectionActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Items load asynchronously, so the test polls until the garlic item's row is bound.
        waitFor { row(feed, "When to plant garlic") != null }

        // The item's menu: Tune this feed.
        row(feed, "When to plant garlic")!!.findViewById<View>(R.id.package_item_action_bar_overflow)!!.performClick()
        // Runs the posted work so the item's menu dialog is showing before it is searched.
        shadowOf(Looper.getMainLooper()).idle()
        // findText returns the matching TextView; the click is sent to its grandparent, the view
        // two levels up that holds the menu entry.
        ShadowDialog.getLatestDialog().window!!.decorView.findText(feed.getString(R.string.tune_custom_feed))!!
            .let { it.parent.parent as View }.performClick()
        // The tuning screen is built from the intent the feed activity started.
        val tuning = Robolectric.buildActivity(ComposeBridgeActivity::class.java, shadowOf(feed).nextStartedActivity).setup().get()

        // The item's website, left out.
        click("news.example")
        click("Update")
        waitFor { tuning.isFinishing }

        // board(FEED)!! throws if the board is no longer on the server; the filter object is read
        // as a JSON string.
        val filter = DevServer.edit { it.board(FEED)!!.getAsJsonObject("filter").toString() }
        // The filter string is passed as the assertion message, so a failure prints what the
        // server stored.
        assertTrue(filter, filter.contains("\"NONE\"") && filter.contains("flipboard/topic%2Fs:news.example"))
        // The feed is loaded again without news.example's items: astronomy's, newest first.
        val astronomy = listOf("A guide to the winter constellations", "Choosing a first telescope")
        // The feed reloads on its own after the update, so the test polls until the titles match,
        // then asserts the exact order.
        waitFor { feed.section.items.map { it.title } == astronomy }
        assertEquals(astronomy, feed.section.items.map { it.title })
    }

    /**
     * Measures and lays out the whole window at 1080 by 4000 px so the RecyclerView binds rows. It
     * returns null when the list is not in the window yet or when no bound row's title matches.
     */
    private fun row(activity: SectionActivity, title: String): View? {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
        val list = activity.findViewById<RecyclerView>(R.id.activepage_wrapper_recyclerview_id) ?: return null
        return (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.package_item_generic_title)?.text == title }
    }

    /**
     * Depth-first search for a TextView whose text equals the given string exactly, including
     * case; returns the first found, or null.
     */
    private fun View.findText(text: String): View? {
        if (this is TextView && this.text.toString() == text) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findText(text)?.let { return it }
        return null
    }

    private companion object {
        const val TESSA = "1001"
        const val FEED = "flipboard/board%2Fboard-sky"
    }
}
