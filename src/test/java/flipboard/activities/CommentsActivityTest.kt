package flipboard.activities

import ads.ActivityNavigator
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.core.R
import flipboard.gui.FLMentionEditText
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.InteractionType
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import flipboard.service.PrefsStore

/**
 * With the legacy comments setting on (the experimental settings' switch), the article view's
 * comment action opens the View-based comments screen, which posts a comment to the server.
 */
@RunWith(RobolectricTestRunner::class)
class CommentsActivityTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theLegacyScreenOpensAndPostsAComment() {
        FlipboardManager.instance.setUser(User("1001"))
        waitFor { FlipboardManager.instance.currentUser.findAccount("flipboard") != null }
        PrefsStore.settingsPreferences().edit().putBoolean("pref_key_use_legacy_comments_sheet", true).commit()

        val (_, section) = ReturningUser.openSection()
        val detail = Robolectric.buildActivity(DetailActivity::class.java, ActivityNavigator.createDetailIntent(app, "item-1", section.remoteId, "test")).setup().get()
        detail.findViewById<CoreActionsBar>(R.id.detail_core_actions_bar).onCoreActionClick!!.invoke(InteractionType.COMMENT, false, false)

        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(CommentsActivity::class.java.name, intent.component!!.className)
        val comments = Robolectric.buildActivity(CommentsActivity::class.java, intent).setup().get()

        comments.findViewById<FLMentionEditText>(R.id.comments_input).setText(TEXT)
        comments.findViewById<View>(R.id.comments_input_fab).performClick()

        waitFor { DevServer.edit { state -> state.comments["item-1"].orEmpty().any { it.get("text").asString == TEXT } } }
        waitFor { comments.window.decorView.hasText(TEXT) }
    }

    private fun View.hasText(text: String): Boolean = when (this) {
        is TextView -> this.text.toString() == text
        is ViewGroup -> (0 until childCount).any { getChildAt(it).hasText(text) }
        else -> false
    }

    private fun waitFor(done: () -> Boolean) {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private companion object {
        const val TEXT = "Parsley bolts in a hot summer"
    }
}
