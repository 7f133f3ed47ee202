package app.commentary

import app.commentary.CommentScreens.OWEN
import app.commentary.CommentScreens.RUTH
import app.commentary.CommentScreens.TESSA
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import flipboard.gui.section.InteractionType
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.Articles
import testing.ComposeNodes.texts
import testing.ComposeNodes.waitFor
import time.TimeUtils

/**
 * A tap on the like or flip count of the article view's bar opens the comment screen on its likes
 * or flips tab, which lists who liked or flipped the item, as the server has it.
 */
@RunWith(RobolectricTestRunner::class)
class EngagementTabsTest : DevServerTest() {

    @Before
    fun signIn() = CommentScreens.signIn()

    @Test
    fun theLikesTabListsWhoLikedTheItemWithWhenTheyLikedIt() {
        DevServer.edit { state -> state.likes.getOrPut("item-1") { LinkedHashSet() }.addAll(listOf(OWEN, RUTH)) }
        val detail = Articles.open()
        val likedAt = System.currentTimeMillis() / 1000
        CommentScreens.bar(detail).onCoreActionClick!!.invoke(InteractionType.LIKE, false, false)
        waitFor("Tessa's like on the server") { DevServer.edit { state -> TESSA in state.likes["item-1"].orEmpty() } }

        val likes = CommentScreens.open(InteractionType.LIKE, countTapped = true, detail)

        // Tessa's like shows the time she made it (a minute on, the same time reads a minute less).
        val times = listOf(likedAt, likedAt + 60).map { TimeUtils.formatTimestamp(it, likes, false) }
        waitFor("the three likes, Tessa's with its time", shown = { texts(likes) }) {
            texts(likes).containsAll(listOf("Owen Marsh", "Ruth Calder", "Tessa Vale")) && times.any { it in texts(likes) }
        }
    }

    @Test
    fun theFlipsTabListsWhoFlippedTheItem() {
        // Ruth's magazine holds her flip of item-1: a copy of it, as the server's flip makes one.
        DevServer.edit { state ->
            state.items["item-5101"] = state.items["item-1"]!!.deepCopy().apply {
                addProperty("id", "item-5101")
                addProperty("sectionID", "flipboard/magazine%2F5101")
            }
            state.magazines["flipboard/magazine%2F5101"] = JsonObject().apply {
                addProperty("remoteid", "flipboard/magazine%2F5101")
                addProperty("title", "Night Garden")
                addProperty("ownerid", RUTH)
                addProperty("feedType", "magazine")
                add("items", JsonArray().apply { add("item-5101") })
            }
        }

        val flips = CommentScreens.open(InteractionType.FLIP, countTapped = true)

        waitFor("Ruth's flip", shown = { texts(flips) }) { "Ruth Calder" in texts(flips) }
    }
}
