package app.commentary

import ads.ActivityNavigator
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
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.activities.DetailActivity
import flipboard.core.R
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.InteractionType
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An item's comments, opened from the article view's comment action the way the app opens them
 * (the Compose comment screen in the bridge activity), against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class CommentScreenTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        FlipboardManager.instance.setUser(User(TESSA))
        waitFor { FlipboardManager.instance.currentUser.findAccount("flipboard") != null }
    }

    @Test
    fun theCommentsOfAnItemAreListedWithTheirCount() {
        addComment("comment-a", OWEN, "Owen Marsh", "Mint takes over the whole pot.")
        addComment("comment-b", RUTH, "Ruth Calder", "Chives came back every spring.")

        val comments = openComments()

        waitFor { "Chives came back every spring." in allTexts(comments) }
        val texts = allTexts(comments)
        assertTrue(texts.toString(), "Mint takes over the whole pot." in texts)
        assertTrue(texts.toString(), "2 comments" in texts)
    }

    @Test
    fun aPostedCommentIsListedAndCountedAndAnEmptyOneCannotBePosted() {
        val comments = openComments()
        waitFor { clickable(comments, app.getString(R.string.comment)) != null }

        click(clickable(comments, app.getString(R.string.comment))!!)
        waitFor { clickable(comments, app.getString(R.string.post_button)) != null }
        // Nothing typed yet: Post is disabled.
        val post = clickable(comments, app.getString(R.string.post_button))!!
        assertTrue(SemanticsProperties.Disabled in post.config)

        val field = all(root(comments)).first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(TEXT))
        settle()
        click(clickable(comments, app.getString(R.string.post_button))!!)

        waitFor { TEXT in allTexts(comments) && "1 comment" in allTexts(comments) }
        val stored = DevServer.edit { state -> state.comments["item-1"].orEmpty().map { it.deepCopy() } }
        assertEquals(listOf(TESSA to TEXT), stored.map { it.get("userid").asString to it.get("text").asString })
    }

    @Test
    fun aMentionPickedFromTheServersSuggestionsIsPostedAsALink() {
        val comments = openComments()
        waitFor { clickable(comments, app.getString(R.string.comment)) != null }
        click(clickable(comments, app.getString(R.string.comment))!!)
        waitFor { all(root(comments)).any { SemanticsActions.SetText in it.config } }
        all(root(comments)).first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("Ask @ow"))
        settle()

        // The server's users matching "ow": Owen.
        waitFor { clickable(comments, "Owen Marsh") != null }
        click(clickable(comments, "Owen Marsh")!!)
        click(clickable(comments, app.getString(R.string.post_button))!!)

        waitFor { DevServer.edit { state -> state.comments["item-1"].orEmpty().isNotEmpty() } }
        val posted = DevServer.edit { state -> state.comments["item-1"]!!.single().deepCopy() }
        assertTrue(posted.get("text").asString, posted.get("text").asString.startsWith("Ask ") && "Owen" in posted.get("text").asString)
        val link = posted.getAsJsonArray("sectionLinks").single().asJsonObject
        assertEquals(OWEN, link.get("userid").asString)
    }

    @Test
    fun aCommentIsLikedUnlikedAndRepliedToOnTheServer() {
        addComment("comment-a", OWEN, "Owen Marsh", "Mint takes over the whole pot.")
        val comments = openComments()
        waitFor { iconButtons(comments).size >= 2 }

        // The comment's like button (its first icon button), then again to take the like back.
        click(iconButtons(comments)[0])
        waitFor { DevServer.edit { state -> TESSA in state.likes["comment-a"].orEmpty() } }
        click(iconButtons(comments)[0])
        waitFor { DevServer.edit { state -> TESSA !in state.likes["comment-a"].orEmpty() } }

        // Its reply button opens the new comment, replying to Owen.
        click(iconButtons(comments)[1])
        waitFor { app.getString(R.string.replying_to_format, "Owen Marsh") in allTexts(comments) }
        val field = all(root(comments)).first { SemanticsActions.SetText in it.config }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(field.config[SemanticsProperties.EditableText].text + REPLY))
        settle()
        click(clickable(comments, app.getString(R.string.post_button))!!)

        waitFor { DevServer.edit { state -> state.comments["item-1"].orEmpty().size == 2 } }
        val reply = DevServer.edit { state -> state.comments["item-1"]!!.last().deepCopy() }
        assertEquals("comment-a", reply.get("parent").asString)
        assertTrue(reply.get("text").asString, reply.get("text").asString.endsWith(REPLY))
        waitFor { reply.get("text").asString in allTexts(comments) }
    }

    /** Opens item-1 of Gardening in the article view and taps [action] of its bar (the comment action). */
    private fun openComments(action: InteractionType = InteractionType.COMMENT, countTapped: Boolean = false): Activity {
        val (_, section) = ReturningUser.openSection()
        val detail = Robolectric.buildActivity(DetailActivity::class.java, ActivityNavigator.createDetailIntent(app, "item-1", section.remoteId, "test")).setup().get()

        detail.findViewById<CoreActionsBar>(R.id.detail_core_actions_bar).onCoreActionClick!!.invoke(action, countTapped, false)
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
    }

    /** A comment on item-1 as the server stores what its reply endpoint takes. */
    private fun addComment(id: String, userid: String, name: String, text: String) = DevServer.edit { state ->
        state.comments.getOrPut("item-1") { mutableListOf() } += JsonObject().apply {
            addProperty("id", id)
            addProperty("type", "comment")
            addProperty("service", "flipboard")
            addProperty("userid", userid)
            addProperty("authorDisplayName", name)
            addProperty("text", text)
            addProperty("itemId", "item-1")
            addProperty("dateCreated", 1765800100)
        }
    }

    private fun root(activity: Activity): SemanticsNode = root(activity.window.decorView)

    private fun root(view: View): SemanticsNode = findRoot(view)!!.semanticsOwner.unmergedRootSemanticsNode

    private fun findRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findRoot(v.getChildAt(it)) }
        else -> null
    }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    /** The texts and content descriptions under [node]. */
    private fun texts(node: SemanticsNode): List<String> = all(node).flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
    }

    private fun allTexts(activity: Activity): List<String> = texts(root(activity))

    /** The innermost clickable node showing [text]. */
    private fun clickable(activity: Activity, text: String): SemanticsNode? =
        all(root(activity)).lastOrNull { SemanticsActions.OnClick in it.config && text in texts(it) }

    /** The icon buttons of the comments (like, reply, overflow of each, in order): no text to show. */
    private fun iconButtons(activity: Activity): List<SemanticsNode> =
        all(root(activity)).filter { SemanticsActions.OnClick in it.config && texts(it) == listOf("") }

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

    private fun waitFor(shown: () -> String = { "" }, done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out ${shown()}")
    }

    private companion object {
        const val TESSA = "1001"
        const val OWEN = "1002"
        const val RUTH = "1003"
        const val TEXT = "Thyme likes a dry corner"
        const val REPLY = " so keep it in its own pot"
    }
}
