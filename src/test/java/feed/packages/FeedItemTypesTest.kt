package feed.packages

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser.idleUntil
import flipboard.activities.SectionActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A section's feed shows each of the server's items as the kind of row the feed's code picks for
 * it: a picture as an image row, someone's status as a status row, a section as a section card,
 * under the topic's header and above the feed's end.
 */
@RunWith(RobolectricTestRunner::class)
class FeedItemTypesTest : DevServerTest() {

    private val photography = "flipboard/topic%2Fphotography"

    private fun item(id: String, type: String, time: Long, fill: JsonObject.() -> Unit) = DevServer.edit { state ->
        state.items[id] = JsonObject().apply {
            addProperty("id", id)
            addProperty("type", type)
            addProperty("service", "flipboard")
            addProperty("sectionID", photography)
            addProperty("dateCreated", time)
            fill()
        }
    }

    private fun rowTypes(activity: SectionActivity): List<ViewType> {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 6000)
        val adapter = activity.findViewById<RecyclerView>(R.id.activepage_wrapper_recyclerview_id)?.adapter ?: return emptyList()
        return (0 until adapter.itemCount).map { ViewType.entries[adapter.getItemViewType(it)] }
    }

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun eachItemShowsAsTheRowItsKindGets() {
        // The feed holds only this test's items, not the data's stories.
        DevServer.edit { state -> state.items.values.removeIf { it.get("sectionID")?.asString == photography } }
        item("photo-1", "image", 1766000003L) {
            addProperty("title", "Frost on a spider's web")
            add("image", JsonObject().apply {
                addProperty("largeURL", "https://images.example/frost.jpg")
                addProperty("original_width", 1200)
                addProperty("original_height", 800)
            })
        }
        item("photo-2", "status", 1766000002L) {
            addProperty("text", "Golden hour tonight at the pier.")
            addProperty("authorDisplayName", "Mira Holt")
        }
        item("photo-3", "section", 1766000001L) {
            addProperty("title", "Astronomy")
            add("section", JsonObject().apply {
                addProperty("remoteid", "flipboard/topic%2Fastronomy")
                addProperty("title", "Astronomy")
                addProperty("feedType", "topic")
            })
        }
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), photography, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        idleUntil(30_000) { rowTypes(activity).contains(ViewType.FEED_ACTIONS) }

        assertEquals(
            listOf(ViewType.FEED_HEADER_TOPIC, ViewType.ITEM_IMAGE, ViewType.ITEM_STATUS_MEDIUM, ViewType.ITEM_SECTION, ViewType.FEED_ACTIONS),
            rowTypes(activity)
        )
        // The rows show what the items say.
        val texts = texts(activity.findViewById(R.id.activepage_wrapper_recyclerview_id))
        assertTrue(texts.toString(), texts.containsAll(listOf("Frost on a spider's web", "Golden hour tonight at the pier.")))
    }
}
