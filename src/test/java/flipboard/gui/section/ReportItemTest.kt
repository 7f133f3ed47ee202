/*
 * Checks flagging an item from the article view. The test opens a DetailActivity on item-1 in the
 * section returned by ReturningUser.openSection and taps the overflow button. It picks the flag
 * entry from the popup's ListView, then picks the explicit reason in the report dialog and reads
 * back the flag the server recorded. This class starts the DevServer itself before each test and
 * resets it after. findText and findList search the view tree depth-first and return the first
 * match, or null.
 */
package flipboard.gui.section

import ads.ActivityNavigator
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import devserver.DevServer
import devserver.ReturningUser
import flipboard.activities.DetailActivity
import flipboard.core.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.Waits.waitFor

/**
 * Reporting an item from the article view's overflow menu: "Flag as inappropriate" opens the
 * report sheet, and picking a reason flags the item on the stand-in content server with that type.
 */
@RunWith(RobolectricTestRunner::class)
class ReportItemTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        DevServer.start(app)
    }

    @After
    fun resetServer() {
        // Resets the server after each test, so a flag recorded here is not still present for the
        // next one.
        DevServer.reset()
    }

    private fun View.findText(text: String): View? {
        if (this is TextView && this.text.toString() == text) return this
        if (this is ViewGroup) {
            for (i in 0 until childCount) getChildAt(i).findText(text)?.let { return it }
        }
        return null
    }

    private fun View.findList(): ListView? {
        if (this is ListView) return this
        if (this is ViewGroup) {
            for (i in 0 until childCount) getChildAt(i).findList()?.let { return it }
        }
        return null
    }

    @Test
    fun flaggingAnItemReportsItToTheServer() {
        val (_, section) = ReturningUser.openSection()
        val detail = Robolectric.buildActivity(DetailActivity::class.java, ActivityNavigator.createDetailIntent(app, "item-1", section.remoteId, "test")).setup().get()

        // The overflow menu, then its "Flag as inappropriate" entry.
        detail.findViewById<View>(R.id.detail_action_overflow).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The popup's content view is searched for its ListView, and the !! fails the test if
        // there is none.
        val menuList = shadowOf(app).latestPopupWindow.contentView.findList()!!
        // Finds the adapter position whose item's toString() equals the flag label; first() throws
        // if no entry matches.
        val flag = (0 until menuList.adapter.count).first {
            menuList.adapter.getItem(it).toString() == app.getString(R.string.flag_inappropriate)
        }
        // With a null view, performItemClick still calls the list's item-click listener with this
        // position and its id.
        menuList.performItemClick(null, flag, menuList.adapter.getItemId(flag))
        shadowOf(Looper.getMainLooper()).idle()

        // The report sheet: the reason "Explicit" is sent as "nsfw".
        val sheet = ShadowDialog.getLatestDialog()
        // The label's grandparent is taken as the clickable reason row, so this depends on the
        // sheet nesting the label exactly two levels deep.
        sheet.window!!.decorView.findText(app.getString(R.string.report_content_type_explicit))!!.let { it.parent.parent as View }.performClick()
        // Polls until the server holds any flag for item-1; only then are its type and section
        // read.
        waitFor { DevServer.edit { state -> state.flags.any { it.get("oid")?.asString == "item-1" } } }
        val flag1 = DevServer.edit { state -> state.flags.first { it.get("oid")?.asString == "item-1" } }
        assertEquals("nsfw", flag1.get("type").asString)
        assertEquals(section.remoteId, flag1.get("section").asString)
    }
}
