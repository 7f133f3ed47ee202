package customfeed

import android.app.Activity
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.customFeed.WebdomainRepository
import testing.ComposeNodes.click
import testing.ComposeNodes.isClickable
import testing.ComposeNodes.nodes
import testing.ComposeNodes.setText
import testing.ComposeNodes.settle
import testing.ComposeNodes.tap
import testing.ComposeNodes.textOf
import testing.ComposeNodes.texts
import testing.ComposeNodes.waitFor
import devserver.DevServer
import devserver.DevServerTest
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import kotlinx.coroutines.runBlocking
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Building a custom feed in the builder, opened the way the app opens it (CustomFeedScreen.launch,
 * the bridge activity): sources found by search and by RSS address, a website the user visited
 * (from the visited-domains database) left out, newest first; saved, the board is on the stand-in
 * server and its feed shows the items of those sources. An address that is no feed is refused;
 * leaving with unsaved changes asks first.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CustomFeedScreenTest : DevServerTest() {

    /** Frames run only as the clock moves on (the save button's spinner would draw frames without end). */
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    private fun launch(): Activity {
        FlipboardManager.instance.currentUser = User(TESSA)
        // Started from a screen of the app, as the magazine-or-feed chooser starts it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CustomFeedScreen.launch(host, "test")
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
    }

    @Test
    fun aFeedBuiltFromSourcesIsSavedAndShowsTheirItems() {
        // Tessa read a page on news.example (the gardening items' website).
        runBlocking { WebdomainRepository().addDomain("news.example") }
        val activity = launch()
        setText(0, "Sky and soil")
        click("SET")
        click("SELECT")

        search("Astronomy")
        click("Astronomy")
        search("Gardening")
        click("Gardening")
        search("https://skies.example/feed.xml")
        click("https://skies.example/feed.xml")
        click("Done")
        // The landing page lists the picked sources.
        click("Sources")
        waitFor { texts().containsAll(listOf("Astronomy", "Gardening", "Skies Weekly")) }

        click("ADD")
        click("Dropdown menu")
        click("Most recent")
        // The header of "Don't show me content with:" has the add button.
        clickAddOf("Don't show me content with:")
        waitFor { texts().contains("news.example") }
        click("news.example")
        click("Done")
        click("Save")
        click("Finish")
        waitFor { activity.isFinishing }

        val board = DevServer.edit { state -> state.boards.getValue(TESSA).single().deepCopy() }
        assertEquals("Sky and soil", board.get("title").asString)
        assertEquals("age", board.get("ranking").asString)
        assertEquals(
            setOf("flipboard/topic%2Fastronomy", "flipboard/topic%2Fgardening", "flan/rss%2Fskies-weekly"),
            board.getAsJsonArray("subsections").map { it.asJsonObject.get("remoteid").asString }.toSet(),
        )

        val feed = Robolectric.buildActivity(
            SectionActivity::class.java,
            SectionActivity.createIntent(RuntimeEnvironment.getApplication(), board.get("remoteid").asString, "test"),
        ).setup().get()
        waitFor { feed.section.items.isNotEmpty() }
        // Newest first, none from news.example.
        assertEquals(
            listOf("Meteor showers to watch this winter", "A guide to the winter constellations", "Choosing a first telescope"),
            feed.section.items.map { it.title },
        )
    }

    @Test
    fun anAddressThatIsNoFeedIsRefusedAndLeavingAsksFirst() {
        val activity = launch()
        setText(0, "Sky")
        click("SET")
        click("SELECT")
        search("https://skies.example/not-a-feed")
        click("https://skies.example/not-a-feed")
        waitFor { texts().any { it.startsWith("HTTP 400") } }
        click("Done")

        // Back asks first: STAY keeps the builder open, EXIT leaves it.
        val back = (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher
        back.onBackPressed()
        click("STAY")
        assertFalse(activity.isFinishing)
        back.onBackPressed()
        click("EXIT")
        assertTrue(activity.isFinishing)
        assertTrue(DevServer.edit { it.boards[TESSA].isNullOrEmpty() })
    }

    /** The add button in the header row of the group titled [title]. */
    private fun clickAddOf(title: String) {
        waitFor { nodes().any { title in textOf(it) } }
        val header = nodes().first { n -> title in textOf(n) }
        nodes().first { n ->
            n.isClickable() && textOf(n).isEmpty() &&
                n.boundsInRoot.top >= header.boundsInRoot.top - 1 && n.boundsInRoot.bottom <= header.boundsInRoot.bottom + 40
        }.tap()
        settle()
    }

    /** Types [query] into the search bar and waits for the server's results. */
    private fun search(query: String) {
        setText(0, query)
        // The builder searches once the text has stood for 750 ms (on a background dispatcher's clock).
        Thread.sleep(900)
        waitFor { nodes().any { it.isClickable() && query in textOf(it) } }
    }

    private companion object {
        /** Tessa, a user of the stand-in server's data. */
        const val TESSA = "1001"
    }
}
