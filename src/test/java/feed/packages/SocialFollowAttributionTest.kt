/*
 * Checks the attribution line a topic's feed puts above an item. An item whose usage carries a
 * follow reason names the followed person and the reason, and one without a reason names no one.
 * The test adds two posts to the gardening topic through DevServer.edit, opens the topic's
 * SectionActivity and runs the main looper until both titles are laid out; rows then reads each
 * laid-out row's title, actor and reason.
 */
package feed.packages

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import flipboard.activities.SectionActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * An item that came to a topic's feed because someone the user follows liked or flipped it (the
 * server's "item_why" usage) names that person above it, with why; an item the server gives no
 * such reason for names no one.
 */
@RunWith(RobolectricTestRunner::class)
class SocialFollowAttributionTest : DevServerTest() {

    /**
     * Adds a post with one author link. The additionalUsage object holding "item_why" is added
     * only when [why] is given, so null gives the case with no reason. An item with the same id is
     * replaced.
     */
    private fun addItem(id: String, title: String, why: String?) = DevServer.edit { state ->
        state.items[id] = JsonObject().apply {
            addProperty("id", id)
            addProperty("type", "post")
            addProperty("service", "flipboard")
            addProperty("sectionID", "flipboard/topic%2Fgardening")
            addProperty("title", title)
            addProperty("dateCreated", 1766100000L)
            add("sectionLinks", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("type", "author")
                    addProperty("title", "Mira Lund")
                    addProperty("remoteid", "flipboard/user%2F2001")
                })
            })
            if (why != null) add("additionalUsage", JsonObject().apply { addProperty("item_why", why) })
        }
    }

    /** Each shown row's title with the attribution line above it (actor name, reason). */
    private fun rows(activity: SectionActivity): Map<String, Pair<String, String>> {
        // Lays the window out at 1080 by 8000 so the rows below a phone-height screen are children
        // of the list too; only laid-out children are read.
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 8000)
        val list = activity.findViewById<RecyclerView>(R.id.activepage_wrapper_recyclerview_id) ?: return emptyMap()
        // Rows without a generic title view are dropped, and a missing actor or reason view reads
        // as an empty string. Titles are the map keys, so of two rows with one title only the last
        // is kept.
        return (0 until list.childCount).map { list.getChildAt(it) }.mapNotNull { row ->
            val title = row.findViewById<TextView>(R.id.package_item_generic_title)?.text?.toString() ?: return@mapNotNull null
            val actor = row.findViewById<TextView>(R.id.package_item_attribution_actor_name)?.text?.toString().orEmpty()
            val reason = row.findViewById<TextView>(R.id.package_item_attribution_reason)?.text?.toString().orEmpty()
            title to (actor to reason)
        }.toMap()
    }

    @Test
    fun anItemLikedBySomeoneFollowedNamesThem() {
        addItem("liked-1", "Saving tomato seeds", "person_follow_like")
        addItem("plain-1", "Raised beds on a budget", null)
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), "flipboard/topic%2Fgardening", "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val deadline = System.currentTimeMillis() + 30_000
        // Runs the main looper in 20 ms steps until both titles are shown or 30 seconds pass.
        while (rows(activity).keys.containsAll(listOf("Saving tomato seeds", "Raised beds on a budget")).not() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val rows = rows(activity)

        // The reason shown is the app's liked_this_story text for the "person_follow_like" reason.
        assertEquals("Mira Lund" to activity.getString(R.string.liked_this_story), rows["Saving tomato seeds"])
        // The !! fails the test if the plain row is missing; that row's actor must be empty.
        assertEquals("", rows["Raised beds on a budget"]!!.first)
    }
}
