package flipboard.history

import ads.ActivityNavigator
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.activities.DetailActivity
import flipboard.core.R
import flipboard.service.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Waits.waitFor

/**
 * The view history (its Room database) as the article view records it and the history screen
 * shows it: newest first, an item viewed again moves up, past the configured maximum the oldest
 * goes (the database's trigger), and clearing it empties it; its Back and Clear buttons show.
 */
@RunWith(RobolectricTestRunner::class)
class ViewHistoryTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun viewedItemsAreListedNewestFirstAndClearingEmptiesTheList() {
        // The limit the trigger keeps to, set before the database is first opened.
        AppSettings.getConfig().historyMaxItemCount = 2
        // The database outlives a test's application under Robolectric: start from an empty one.
        offMain { ViewHistoryDatabase.instance.clearAllTables() }
        val (feed, section) = ReturningUser.openSection(items = arrayOf("item-1", "item-2"))

        // item-1, then item-2, then item-1 again (a second apart: views are timed in seconds).
        for (id in listOf("item-1", "item-2", "item-1")) {
            Robolectric.buildActivity(DetailActivity::class.java, ActivityNavigator.createDetailIntent(app, id, section.remoteId, "test")).setup()
            Thread.sleep(1100)
        }
        waitFor { rowCount() == 2 }

        ViewHistoryActivity.start(feed, "test")
        val history = Robolectric.buildActivity(ViewHistoryActivity::class.java, shadowOf(feed).nextStartedActivity).setup().get()
        val list = history.findViewById<RecyclerView>(R.id.view_history_list)
        waitFor { list.childCount == 2 }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        val titles = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.generic_item_tiny_title).text.toString()
        }
        assertEquals(listOf("Five herbs that grow on a windowsill", "When to plant garlic"), titles)
        // Back and Clear stand out from the screen's background.
        val background = ContextCompat.getColor(history, R.color.surface_primary)
        for (id in listOf(R.id.view_history_back, R.id.view_history_clear)) {
            assertNotEquals(background, history.findViewById<TextView>(id).currentTextColor)
        }

        // A third item past the limit of two: the oldest (garlic) goes.
        val (_, astronomy) = ReturningUser.openSection("flipboard/topic%2Fastronomy", "item-3")
        Robolectric.buildActivity(DetailActivity::class.java, ActivityNavigator.createDetailIntent(app, "item-3", astronomy.remoteId, "test")).setup()
        waitFor { rowTitles().firstOrNull() == "A guide to the winter constellations" }
        assertEquals(listOf("A guide to the winter constellations", "Five herbs that grow on a windowsill"), rowTitles())

        history.findViewById<View>(R.id.view_history_clear).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { rowCount() == 0 }
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.view_history_empty).visibility)
    }

    private fun rowCount(): Int = offMain {
        ViewHistoryDatabase.instance.query("SELECT COUNT(*) FROM view_history", null).use { it.moveToFirst(); it.getInt(0) }
    }

    private fun rowTitles(): List<String> = offMain {
        ViewHistoryDatabase.instance.query("SELECT title FROM view_history ORDER BY time_viewed DESC", null).use {
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        }
    }

    /** Room keeps the database off the main thread. */
    private fun <T> offMain(block: () -> T): T {
        var result: Result<T>? = null
        Thread { result = runCatching(block) }.apply { start(); join() }
        return result!!.getOrThrow()
    }

}
