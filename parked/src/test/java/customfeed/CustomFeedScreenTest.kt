package customfeed

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.flipboard.customFeed.WebdomainRepository
import devserver.DevServer
import devserver.DevServerTest
import flipboard.activities.SectionActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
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

    private fun launch(): Activity {
        FlipboardManager.instance.currentUser = User(TESSA)
        // Started from a screen of the app, as the magazine-or-feed chooser starts it.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        CustomFeedScreen.launch(host, "test")
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get().also { current = it }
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

        (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        waitFor { texts().contains("STAY") }
        click("STAY")
        assertFalse(activity.isFinishing)
        clickClose()
        click("EXIT")
        assertTrue(activity.isFinishing)
        assertTrue(DevServer.edit { it.boards[TESSA].isNullOrEmpty() })
    }

    // --- the screen's Compose nodes, in every window (the activity's, dialogs', menus')

    /** The windows' root views. */
    private fun windows(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<*>).filterIsInstance<View>()
        val dialogs = ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }
        return (views + dialogs).distinct()
    }

    private fun composeViews(): List<ViewRootForTest> {
        fun find(v: View): ViewRootForTest? = when (v) {
            is ViewRootForTest -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return windows().mapNotNull { find(it) }
    }

    private fun roots(): List<SemanticsNode> = composeViews().map { it.semanticsOwner.rootSemanticsNode }

    /** Measures and places what changed (Compose does it when it draws, which nothing does here). */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun layOut() {
        composeViews().forEach { it.measureAndLayoutForTest() }
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun nodes() = roots().flatMap { all(it) }

    private fun textOf(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun texts(): List<String> = nodes().flatMap { textOf(it) }

    /** Clicks the first clickable node that reads [text]. */
    private fun click(text: String) {
        waitFor { nodes().any { SemanticsActions.OnClick in it.config && text in textOf(it) } }
        val node = nodes().first { SemanticsActions.OnClick in it.config && text in textOf(it) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** The add button in the header row of the group titled [title]. */
    private fun clickAddOf(title: String) {
        waitFor { nodes().any { title in textOf(it) } }
        val header = nodes().first { n -> title in textOf(n) }
        val add = nodes().first { n ->
            SemanticsActions.OnClick in n.config && textOf(n).isEmpty() &&
                n.boundsInRoot.top >= header.boundsInRoot.top - 1 && n.boundsInRoot.bottom <= header.boundsInRoot.bottom + 40
        }
        add.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** The header's close button (an icon at its start). */
    private fun clickClose() {
        val close = nodes().first { n ->
            SemanticsActions.OnClick in n.config && textOf(n).isEmpty() && n.boundsInRoot.left < 50f && n.boundsInRoot.top < 200f
        }
        close.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun setText(index: Int, text: String) {
        waitFor { nodes().count { SemanticsActions.SetText in it.config } > index }
        nodes().filter { SemanticsActions.SetText in it.config }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /** Types [query] into the search bar and waits for the server's results. */
    private fun search(query: String) {
        setText(0, query)
        // The builder searches once the text has stood for 750 ms.
        Thread.sleep(900)
        waitFor { nodes().any { SemanticsActions.OnClick in it.config && query in textOf(it) } }
    }

    /** Lets the main thread run, its clock on by [ms] (the screen's page changes are animated). */
    private fun settle(ms: Long = 500) {
        repeat((ms / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            layOut()
            Thread.sleep(5)
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; on screen: ${texts()} DEBUG ${debug()}" }
            settle(50)
            Thread.sleep(15)
        }
        settle()
    }

    var current: Activity? = null
    private fun debug(): String {
        val vm = androidx.lifecycle.ViewModelProvider(current as androidx.activity.ComponentActivity)[CustomFeedViewModel::class.java]
        return "dialogs=${ShadowDialog.getShownDialogs().size} windows=${windows().size} selected=${vm.selectedSourcesFlow.value.map { it.title }} state=${vm.sourceSearchStateFlow.value} q=${vm.searchQueryFlow.value} results=${vm.searchResultsFlow.value.map { it.title }} screen=${vm.currentScreen} nodes=${roots().flatMap { r -> all(r) }.map { it.id.toString() + "@" + it.boundsInRoot + ":" + textOf(it) + it.config.map { e -> e.key.name }.take(3) }}"
    }

    private companion object {
        /** Tessa, a user of the stand-in server's data. */
        const val TESSA = "1001"
    }
}
