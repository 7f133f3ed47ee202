package app.commentary

import app.commentary.CommentScreens.OWEN
import app.commentary.CommentScreens.TESSA
import app.commentary.CommentScreens.addComment
import devserver.DevServer
import devserver.DevServerTest
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import testing.ComposeNodes.click
import testing.ComposeNodes.clickable
import testing.ComposeNodes.texts
import testing.ComposeNodes.waitFor
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * On the comment screen (opened from the article view): a comment the server finds toxic is posted
 * only once its author confirms; another user's comment is flagged, and one's own removed, on the
 * server.
 */
@RunWith(RobolectricTestRunner::class)
class CommentModerationTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() = CommentScreens.signIn()

    @Test
    fun aToxicCommentAsksForConfirmationBeforeItIsPosted() {
        val comments = CommentScreens.open()
        CommentScreens.post(comments, TOXIC)

        // The server holds it back (one of its words is on its list): the author is asked.
        waitFor("the warning") { app.getString(R.string.toxic_comment_confirmation_title) in texts(comments) }
        assertTrue(DevServer.edit { state -> state.comments["item-1"].orEmpty().isEmpty() })

        click(clickable(comments, app.getString(R.string.toxic_comment_confirmation_post_anyway_button))!!)
        waitFor("the comment posted anyway") { DevServer.edit { state -> state.comments["item-1"].orEmpty().any { it.get("text").asString == TOXIC } } }
    }

    @Test
    fun anotherUsersCommentIsFlaggedOnTheServer() {
        addComment("comment-a", OWEN, "Owen Marsh", "Mint takes over the whole pot.")
        val comments = CommentScreens.open()

        pickOverflowOption(comments, "comment-a", OverflowMenuOptionType.REPORT)
        // The report dialog: its confirm button says the same.
        waitFor("the report dialog") { app.getString(R.string.flag_comment_confirm_message) in texts(comments) }
        click(clickable(comments, app.getString(R.string.flag_inappropriate))!!)

        waitFor("the flag on the server") { DevServer.edit { state -> state.flags.isNotEmpty() } }
        val flag = DevServer.edit { state -> state.flags.single().deepCopy() }
        assertEquals("comment-a", flag.get("commentid").asString)
        assertEquals(TESSA, flag.get("reporter").asString)
    }

    @Test
    fun onesOwnCommentIsRemovedFromTheServerAndTheList() {
        addComment("comment-t", TESSA, "Tessa Vale", "Basil wants more sun than you think.")
        val comments = CommentScreens.open()

        pickOverflowOption(comments, "comment-t", OverflowMenuOptionType.REMOVE)
        waitFor("the remove dialog") { app.getString(R.string.remove_comment_confirm_message) in texts(comments) }
        click(clickable(comments, app.getString(R.string.remove_button))!!)

        waitFor("the comment gone from the server") { DevServer.edit { state -> state.comments["item-1"].orEmpty().isEmpty() } }
        waitFor("the comment gone from the list") { "Basil wants more sun than you think." !in texts(comments) }
    }

    /**
     * Picks [option] of the overflow menu the screen built for the comment [id] (the menu's entries
     * as its drop-down shows them; the drop-down's popup itself never settles under Robolectric's
     * frame clock, so it is not opened here).
     */
    private fun pickOverflowOption(comments: android.app.Activity, id: String, option: OverflowMenuOptionType) {
        val viewModel = ViewModelProvider(comments as ComponentActivity)[CommentaryViewModel::class.java]
        waitFor("the comment $id listed") { commentOf(viewModel, id) != null }
        val comment = commentOf(viewModel, id)!!
        viewModel.getCommentActions(comments, false, comment).single { it.optionType == option }.onAction(comment)
    }

    private fun commentOf(viewModel: CommentaryViewModel, id: String) = runBlocking {
        viewModel.commentsTree().first().repliesCollection.flatMap { it.comments }.firstOrNull { it.id == id }
    }

    private companion object {
        const val TOXIC = "Planting mint in the bed was stupid"
    }
}
