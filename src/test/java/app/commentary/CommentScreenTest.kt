/*
 * Each test seeds the server's state inside DevServer.edit (comments through addComment, likes in
 * state.likes), opens the comment screen through CommentScreens.open and drives its Compose
 * semantics nodes, found by their text through ComposeNodes. Because server calls finish
 * asynchronously, every check polls with waitFor, then reads back what the server stored, copying
 * JSON with deepCopy so it can be read outside the edit. The signed-in user is TESSA, the id the
 * assertions expect on likes and posted comments.
 */
package app.commentary

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import app.commentary.CommentScreens.OWEN
import app.commentary.CommentScreens.RUTH
import app.commentary.CommentScreens.TESSA
import app.commentary.CommentScreens.addComment
import devserver.DevServer
import devserver.DevServerTest
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.Articles
import testing.ComposeNodes.all
import testing.ComposeNodes.click
import testing.ComposeNodes.clickable
import testing.ComposeNodes.field
import testing.ComposeNodes.texts
import testing.ComposeNodes.type
import testing.ComposeNodes.waitFor

/**
 * An item's comments, opened from the article view's comment action the way the app opens them
 * (the Compose comment screen in the bridge activity), against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class CommentScreenTest : DevServerTest() {

    /**
     * Fetched afresh on each access; used only to resolve string resources.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() = CommentScreens.signIn()

    @Test
    fun theCommentsOfAnItemAreListedWithTheirCountAndItsLikesAreNot() {
        addComment("comment-a", OWEN, "Owen Marsh", "Mint takes over the whole pot.")
        addComment("comment-b", RUTH, "Ruth Calder", "Chives came back every spring.")
        // A like on the item itself, by Tessa, which must not put her name among the listed texts.
        DevServer.edit { state -> state.likes.getOrPut("item-1") { LinkedHashSet() } += TESSA }

        val comments = CommentScreens.open()

        // containsAll ignores order; "2 comments" is the screen's count of the two seeded
        // comments.
        waitFor("both comments and their count") {
            texts(comments).containsAll(listOf("Chives came back every spring.", "Mint takes over the whole pot.", "2 comments"))
        }
        assertFalse(texts(comments).toString(), "Tessa Vale" in texts(comments))
    }

    @Test
    fun aPostedCommentIsListedAndCountedAndAnEmptyOneCannotBePosted() {
        val comments = CommentScreens.open()
        waitFor("the comment button") { clickable(comments, app.getString(R.string.comment)) != null }

        click(clickable(comments, app.getString(R.string.comment))!!)
        waitFor("the post button") { clickable(comments, app.getString(R.string.post_button)) != null }
        // A new comment on an item nobody flipped answers no one: no "Replying to" header.
        assertFalse(texts(comments).toString(), texts(comments).any { it.startsWith(app.getString(R.string.replying_to_format, "").trim()) })
        // Nothing typed yet: Post is disabled.
        assertTrue(SemanticsProperties.Disabled in clickable(comments, app.getString(R.string.post_button))!!.config)

        type(field(comments)!!, TEXT)
        // Comparing with false also keeps waiting while the Post button is not found at all.
        waitFor("Post enabled") { clickable(comments, app.getString(R.string.post_button))?.config?.contains(SemanticsProperties.Disabled) == false }
        click(clickable(comments, app.getString(R.string.post_button))!!)

        waitFor("the posted comment, counted") { TEXT in texts(comments) && "1 comment" in texts(comments) }
        val stored = DevServer.edit { state -> state.comments["item-1"].orEmpty().map { it.deepCopy() } }
        // Exactly one stored comment, by TESSA, with the typed text.
        assertEquals(listOf(TESSA to TEXT), stored.map { it.get("userid").asString to it.get("text").asString })
    }

    @Test
    fun aPostedCommentIsCountedOnTheArticleViewsBar() {
        val detail = Articles.open()
        // Opened on this article view, so the comment count on the view's action bar can be
        // checked afterwards.
        val comments = CommentScreens.open(detail = detail)

        CommentScreens.post(comments, TEXT)

        // The count goes from 0 to 1 once the post has gone through.
        waitFor("the bar's comment count") { CommentScreens.bar(detail).coreActionStates.commentState.count == 1 }
    }

    @Test
    fun aMentionPickedFromTheServersSuggestionsIsPostedAsALink() {
        val comments = CommentScreens.open()
        waitFor("the comment button") { clickable(comments, app.getString(R.string.comment)) != null }
        click(clickable(comments, app.getString(R.string.comment))!!)
        waitFor("the comment field") { field(comments) != null }
        // The text after "@" ("ow") is what the server's user suggestions are asked to match.
        type(field(comments)!!, "Ask @ow")

        // The server's users matching "ow": Owen.
        waitFor("Owen suggested") { clickable(comments, "Owen Marsh") != null }
        click(clickable(comments, "Owen Marsh")!!)
        // Post is pressed only once the picked name is in the field; posting earlier would send
        // the text without the mention.
        waitFor("Owen's name in the field") { field(comments)?.config?.get(SemanticsProperties.EditableText)?.text?.contains("Owen") == true }
        click(clickable(comments, app.getString(R.string.post_button))!!)

        waitFor("the comment on the server") { DevServer.edit { state -> state.comments["item-1"].orEmpty().isNotEmpty() } }
        val posted = DevServer.edit { state -> state.comments["item-1"]!!.single().deepCopy() }
        // The check is loose: the text must start with "Ask " and contain "Owen", so the exact
        // written form of the mention is not pinned down.
        assertTrue(posted.get("text").asString, posted.get("text").asString.startsWith("Ask ") && "Owen" in posted.get("text").asString)
        // The mention is sent as a single section link carrying Owen's user id.
        val link = posted.getAsJsonArray("sectionLinks").single().asJsonObject
        assertEquals(OWEN, link.get("userid").asString)
    }

    @Test
    fun aCommentIsLikedUnlikedAndRepliedToOnTheServer() {
        addComment("comment-a", OWEN, "Owen Marsh", "Mint takes over the whole pot.")
        val comments = CommentScreens.open()
        // With one comment, its like and reply buttons come first among the icon buttons.
        waitFor("the comment's buttons") { iconButtons(comments).size >= 2 }

        // The comment's like button (its first icon button), then again to take the like back.
        click(iconButtons(comments)[0])
        waitFor("the like on the server") { DevServer.edit { state -> TESSA in state.likes["comment-a"].orEmpty() } }
        // A second tap on the same button takes the like back.
        click(iconButtons(comments)[0])
        waitFor("the like taken back") { DevServer.edit { state -> TESSA !in state.likes["comment-a"].orEmpty() } }

        // Its reply button opens the new comment, replying to Owen.
        click(iconButtons(comments)[1])
        waitFor("replying to Owen") { app.getString(R.string.replying_to_format, "Owen Marsh") in texts(comments) && field(comments) != null }
        // type is given the whole new text, so the field's current content (what the reply started
        // with) is read first and REPLY is appended to it.
        val typed = field(comments)!!.config[SemanticsProperties.EditableText].text
        type(field(comments)!!, typed + REPLY)
        waitFor("the reply typed") { field(comments)?.config?.get(SemanticsProperties.EditableText)?.text?.endsWith(REPLY) == true }
        click(clickable(comments, app.getString(R.string.post_button))!!)

        // Two comments: the seeded one and the reply.
        waitFor("the reply on the server") { DevServer.edit { state -> state.comments["item-1"].orEmpty().size == 2 } }
        val reply = DevServer.edit { state -> state.comments["item-1"]!!.last().deepCopy() }
        assertEquals("comment-a", reply.get("parent").asString)
        assertTrue(reply.get("text").asString, reply.get("text").asString.endsWith(REPLY))
        waitFor("the reply listed") { reply.get("text").asString in texts(comments) }
    }

    @Test
    fun aCommentsLikeIsReadFromTheServerSoATapTakesItBack() {
        addComment(COMMENT, OWEN, "Owen Marsh", "Mint takes over the whole pot.")
        // The like is stored only on the server, so a tap can remove it only if the screen read it
        // from there first.
        DevServer.edit { state -> state.likes.getOrPut(COMMENT) { LinkedHashSet() } += TESSA }
        val comments = CommentScreens.open()
        waitFor("the comment's buttons") { iconButtons(comments).size >= 2 }

        click(iconButtons(comments)[0])

        waitFor("the like taken back") { DevServer.edit { state -> TESSA !in state.likes[COMMENT].orEmpty() } }
    }

    /** The icon buttons of the comments (like, reply, overflow of each, in order): no text to show. */
    private fun iconButtons(activity: android.app.Activity) =
        all(activity).filter { SemanticsActions.OnClick in it.config && texts(it) == listOf("") }

    private companion object {
        const val TEXT = "Thyme likes a dry corner"
        /**
         * It begins with a space so it joins whatever the reply field already held as a separate
         * word.
         */
        const val REPLY = " so keep it in its own pot"
        /** A comment's id as the server makes it: an activity id, fetched with its likes. */
        const val COMMENT = "activity-comment-a"
    }
}
