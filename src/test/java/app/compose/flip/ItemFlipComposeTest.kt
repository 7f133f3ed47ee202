package app.compose.flip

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
import devserver.DevServer
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Flipping a shared page into a magazine, the way the app opens the flip composer (the bridge
 * activity with ItemFlipCompose's share intent), against the stand-in server: the user writes a
 * caption in its step, picks one of her magazines, and the page is in that magazine on the server
 * with the caption as her status on it; the composer closes.
 */
@RunWith(RobolectricTestRunner::class)
class ItemFlipComposeTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        DevServer.start(app)
        FlipboardManager.instance.setUser(User(TESSA))
        waitFor { FlipboardManager.instance.currentUser.findAccount("flipboard") != null }
        FlipboardManager.instance.currentUser.refreshMagazines()
        waitFor { FlipboardManager.instance.currentUser.magazines.isNotEmpty() }
    }

    @After
    fun resetServer() {
        DevServer.reset()
    }

    @Test
    fun aSharedPageIsFlippedWithItsCaptionIntoThePickedMagazine() {
        val intent = ItemFlipCompose.intentForShareUrl(app, PAGE, null, "test", null)
        val activity = Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
        waitFor { clickable(activity, "BACKYARD NOTES") != null }

        // The caption line opens the caption step; done goes back to the list, which shows it.
        val placeholder = app.getString(flipboard.core.R.string.flip_compose_caption_placeholder_with_image_text)
        click(clickable(activity, placeholder)!!)
        waitFor { captionField(activity, placeholder) != null }
        captionField(activity, placeholder)!!.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(CAPTION))
        settle()
        click(clickable(activity, app.getString(flipboard.core.R.string.done_button))!!)
        waitFor { clickable(activity, CAPTION) != null && clickable(activity, "BACKYARD NOTES") != null }

        click(clickable(activity, "BACKYARD NOTES")!!)
        waitFor { activity.isFinishing }

        val flipped = DevServer.edit { state ->
            val ids = state.magazines[MAGAZINE]!!.getAsJsonArray("items").map { it.asString }
            ids.mapNotNull { state.items[it] }.single { it.get("sourceURL").asString == PAGE }
        }
        assertEquals(TESSA, flipped.get("userid").asString)
        val status = flipped.getAsJsonArray("referredByItems").single().asJsonObject
        assertEquals("status", status.get("type").asString)
        assertEquals(CAPTION, status.get("text").asString)
    }

    private fun root(activity: Activity): SemanticsNode {
        fun find(v: View): ViewRootForTest? = when (v) {
            is ViewRootForTest -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        return find(activity.window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun texts(node: SemanticsNode): List<String> =
        all(node).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The caption step's text field (the magazine list's search field has another placeholder). */
    private fun captionField(activity: Activity, placeholder: String): SemanticsNode? =
        all(root(activity)).firstOrNull { SemanticsActions.SetText in it.config && placeholder in texts(it) }

    /** The innermost clickable node showing [text]. */
    private fun clickable(activity: Activity, text: String): SemanticsNode? =
        all(root(activity)).lastOrNull { SemanticsActions.OnClick in it.config && text in texts(it) }

    private fun click(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun settle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun waitFor(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private companion object {
        /** Tessa, a user of the stand-in server's data, and her magazine "Backyard Notes". */
        const val TESSA = "1001"
        const val MAGAZINE = "flipboard/magazine%2F5001"
        const val PAGE = "https://news.example/moon-garden"
        const val CAPTION = "Night-scented flowers for a small plot"
    }
}
