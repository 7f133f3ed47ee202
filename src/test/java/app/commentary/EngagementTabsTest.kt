package app.commentary

import app.commentary.CommentScreens.RUTH
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import flipboard.gui.section.InteractionType
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.ComposeNodes.texts
import testing.ComposeNodes.waitFor

/**
 * A tap on the flip count of the article view's bar opens the comment screen on its flips tab,
 * which lists who flipped the item, as the server has it.
 */
@RunWith(RobolectricTestRunner::class)
class EngagementTabsTest : DevServerTest() {

    @Before
    fun signIn() = CommentScreens.signIn()

    @Test
    fun theFlipsTabListsWhoFlippedTheItem() {
        // Ruth's magazine holds item-1: she flipped it there.
        DevServer.edit { state ->
            state.magazines["flipboard/magazine%2F5101"] = JsonObject().apply {
                addProperty("remoteid", "flipboard/magazine%2F5101")
                addProperty("title", "Night Garden")
                addProperty("ownerid", RUTH)
                addProperty("feedType", "magazine")
                add("items", JsonArray().apply { add("item-1") })
            }
        }

        val flips = CommentScreens.open(InteractionType.FLIP, countTapped = true)

        waitFor("Ruth's flip", shown = { texts(flips) }) { "Ruth Calder" in texts(flips) }
    }
}
