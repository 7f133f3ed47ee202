package app.commentary

import app.commentary.CommentScreens.OWEN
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
 * A tap on the like or flip count of the article view's bar opens the comment screen on its likes
 * or flips tab, which lists who liked or flipped the item, as the server has it.
 */
@RunWith(RobolectricTestRunner::class)
class EngagementTabsTest : DevServerTest() {

    @Before
    fun signIn() = CommentScreens.signIn()

    @Test
    fun theLikesTabListsWhoLikedTheItem() {
        DevServer.edit { state -> state.likes.getOrPut("item-1") { LinkedHashSet() }.addAll(listOf(OWEN, RUTH)) }

        val likes = CommentScreens.open(InteractionType.LIKE, countTapped = true)

        waitFor("Owen's and Ruth's likes", shown = { texts(likes) }) { texts(likes).containsAll(listOf("Owen Marsh", "Ruth Calder")) }
    }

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
