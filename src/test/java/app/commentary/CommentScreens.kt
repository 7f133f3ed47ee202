package app.commentary

import android.app.Activity
import com.flipboard.composeBridge.ComposeBridgeActivity
import com.google.gson.JsonObject
import devserver.DevServer
import flipboard.core.R
import flipboard.gui.section.CoreActionsBar
import flipboard.gui.section.InteractionType
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testing.Articles

/** The way the app reaches an item's comments, likes and flips: from the article view's action bar. */
object CommentScreens {

    const val TESSA = Articles.TESSA
    const val OWEN = Articles.OWEN
    const val RUTH = Articles.RUTH

    fun signIn() = Articles.signIn(TESSA)

    /**
     * Opens item-1 of Gardening in the article view (or takes [detail]) and taps [action] of its
     * bar ([countTapped]: its count), which starts the comment screen in the bridge activity.
     */
    fun open(action: InteractionType = InteractionType.COMMENT, countTapped: Boolean = false, detail: Activity = Articles.open()): Activity {
        bar(detail).onCoreActionClick!!.invoke(action, countTapped, false)
        val intent = shadowOf(detail).nextStartedActivity
        assertEquals(ComposeBridgeActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ComposeBridgeActivity::class.java, intent).setup().get()
    }

    /** The article view's action bar. */
    fun bar(detail: Activity): CoreActionsBar = detail.findViewById(R.id.detail_core_actions_bar)

    /** A comment on item-1 as the server stores what its reply endpoint takes. */
    fun addComment(id: String, userid: String, name: String, text: String) = DevServer.edit { state ->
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
}
