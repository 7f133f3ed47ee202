/*
 * With the legacy comments preference set, the article view's comment action starts
 * CommentsActivity, and each test drives that screen: openComments builds it from the started
 * intent, post types into the mention input and taps the send button, and the test then polls the
 * server's stored comments for item-1 and the screen's view tree. row, hasText and warning find
 * views and dialogs by their exact text. The @Before step must run first, so that the user is
 * signed in and the preference is stored before any screen opens.
 */
package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import devserver.DevServer
import devserver.DevServerTest
import flipboard.core.R
import flipboard.gui.FLMentionEditText
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.InteractionType
import flipboard.model.SearchResultItem
import flipboard.service.PrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Articles
import testing.ComposeNodes.waitFor

/**
 * With the legacy comments setting on (the experimental settings' switch), the article view's
 * comment action opens the View-based comments screen, which posts a comment to the server, and
 * asks (the user comms' toxic-comment warning) before posting one the server holds back.
 */
@RunWith(RobolectricTestRunner::class)
class CommentsActivityTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        Articles.signIn()
        // commit writes at once rather than in the background, so the preference is already stored
        // when the article view opens.
        PrefsStore.settingsPreferences().edit().putBoolean("pref_key_use_legacy_comments_sheet", true).commit()
    }

    @Test
    fun theLegacyScreenOpensAndPostsAComment() {
        val comments = openComments()

        post(comments, TEXT)

        // Comments are stored by item id; orEmpty covers an item with no comments yet. The poll
        // passes once any stored comment's text equals TEXT.
        waitFor("the comment on the server") { DevServer.edit { state -> state.comments["item-1"].orEmpty().any { it.get("text").asString == TEXT } } }
        waitFor("the comment listed") { comments.window.decorView.hasText(TEXT) }
        // The signed-in user's listed comment (a comment, not a reply) shows its vote buttons and a Reply link.
        waitFor("the comment's row") { row(comments) != null }
        assertEquals(View.VISIBLE, row(comments)!!.findViewById<View>(R.id.comment_upvote).visibility)
        assertTrue(app.getString(R.string.reply_button) in row(comments)!!.findViewById<TextView>(R.id.comment_stats).text.toString())
    }

    @Test
    fun aReplysMentionOffersTheThreadsCommenters() {
        val comments = openComments()
        post(comments, TEXT)
        waitFor("the comment listed") { comments.window.decorView.hasText(TEXT) }
        // The first clickable span in the stats line is taken to be the Reply link, and it is
        // clicked with the stats view as its widget.
        val stats = row(comments)!!.findViewById<TextView>(R.id.comment_stats)
        (stats.text as Spanned).getSpans(0, stats.text.length, ClickableSpan::class.java).first().onClick(stats)

        // The server's people search finds no "@Tes"; the thread's commenter, Tessa, is offered.
        val input = comments.findViewById<FLMentionEditText>(R.id.comments_input)
        // Inserting at the cursor edits the field as typing would, and keeps any text the reply
        // link put there.
        input.text.insert(input.selectionEnd, "@Tes")
        waitFor("the commenter offered") {
            // The adapter stays null until suggestions arrive. Each item is cast to
            // SearchResultItem, so an item of another type throws instead of being skipped.
            val offered = input.adapter
            offered != null && (0 until offered.count).any { (offered.getItem(it) as SearchResultItem).title == "Tessa Vale" }
        }
    }

    @Test
    fun aToxicCommentIsPostedOnlyAfterTheWarningsPostAnyway() {
        val comments = openComments()

        post(comments, TOXIC)

        waitFor("the toxic-comment warning") { warning() != null }
        val warning = warning()!!
        // The warning is up while the item still has no stored comment, which shows the server
        // held the post back.
        assertTrue(DevServer.edit { state -> state.comments["item-1"].orEmpty().isEmpty() })

        // The negative button is the one that sends the comment anyway; only after it is tapped
        // does the comment reach the server.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("the comment on the server") { DevServer.edit { state -> state.comments["item-1"].orEmpty().any { it.get("text").asString == TOXIC } } }
    }

    /** The dialog showing the toxic-comment warning's title, if one is shown. */
    private fun warning(): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.window!!.decorView.hasText(app.getString(R.string.toxic_comment_confirmation_title)) }

    /**
     * The comment action is invoked straight on the bar's callback. The started intent must name
     * CommentsActivity before the screen is built from it.
     */
    private fun openComments(): Activity {
        val detail = Articles.open()
        detail.findViewById<CoreActionsBar>(R.id.detail_core_actions_bar).onCoreActionClick!!.invoke(InteractionType.COMMENT, false, false)
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(CommentsActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().get()
    }

    /** The listed row of the comment [TEXT], if it is listed. */
    private fun row(comments: Activity): View? = ArrayList<View>().also { comments.window.decorView.findViewsWithText(it, TEXT, View.FIND_VIEWS_WITH_TEXT) }
        .firstOrNull { it.id == R.id.comment_body }?.parent as View?

    private fun post(comments: Activity, text: String) {
        // setText replaces the field's whole content, so each post sends exactly the given text.
        comments.findViewById<FLMentionEditText>(R.id.comments_input).setText(text)
        comments.findViewById<View>(R.id.comments_input_fab).performClick()
    }

    /**
     * Unlike findViewsWithText, which matches on contained text and ignores case, this walk needs
     * a TextView whose whole text is equal, case included.
     */
    private fun View.hasText(text: String): Boolean = when (this) {
        is TextView -> this.text.toString() == text
        is ViewGroup -> (0 until childCount).any { getChildAt(it).hasText(text) }
        else -> false
    }

    /**
     * The two texts differ, so one test's polls cannot match the other test's comment.
     */
    private companion object {
        const val TEXT = "Parsley bolts in a hot summer"
        const val TOXIC = "Only a moron waters at noon"
    }
}
