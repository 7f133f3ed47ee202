/*
 * Checks that a magazine owner can pin and then unpin an item, driving a SectionActivity for one
 * magazine against the DevServer. open() builds the activity, and rows() forces a layout so the
 * feed's RecyclerView attaches its rows. titles() reads those rows' titles in on-screen order, and
 * chooseFromMenu() taps a row's overflow button and then a dialog entry found by its text. The
 * test pins the birds item, checks the server's stored pin and the toast, then reopens the section
 * to see the new order and unpins. Every wait uses ReturningUser.idleUntil, because the server
 * writes and the toasts arrive later than the clicks.
 */
package flipboard.gui.section

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.activities.SectionActivity
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The owner of a magazine pins one of its items from the item's menu: the server keeps the pin and
 * lists the item first; the menu then offers to unpin it.
 */
@RunWith(RobolectricTestRunner::class)
class PinItemTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Serves both as the section id for the intent and as the key into the server's magazines map
     * in pinnedOnServer, so the two must stay the same string.
     */
    private val magazine = "flipboard/magazine%2F5001"
    private val birds = "Feeder birds to look for in December"

    private fun open(): SectionActivity =
        Robolectric.buildActivity(SectionActivity::class.java, SectionActivity.createIntent(app, magazine, "test")).setup().get()

    private fun rows(activity: SectionActivity): List<View> {
        val root = activity.window.decorView
        // Measures and lays out the whole window at 1080 by 6000 px so the RecyclerView binds and
        // attaches its rows. Only attached children are counted, and without this pass the list's
        // childCount stays zero.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 6000)
        val list = activity.findViewById<RecyclerView>(R.id.activepage_wrapper_recyclerview_id)
        // Keeps only children that contain a generic item title, which drops any other kind of row
        // in the list.
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<TextView>(R.id.package_item_generic_title) != null }
    }

    /**
     * Each call runs a fresh layout through rows(), so repeated reads inside idleUntil see rows as
     * they load.
     */
    private fun titles(activity: SectionActivity) = rows(activity).map { it.findViewById<TextView>(R.id.package_item_generic_title).text.toString() }

    /**
     * Searches depth-first and returns the first TextView whose text equals the given string
     * exactly, or null when none matches.
     */
    private fun View.findText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
        else -> null
    }

    /** The row's menu, then its entry [entry]. */
    private fun chooseFromMenu(activity: SectionActivity, title: String, entry: String) {
        // first() throws if no row has that title.
        rows(activity).first { it.findViewById<TextView>(R.id.package_item_generic_title).text == title }
            .findViewById<View>(R.id.package_item_action_bar_overflow).performClick()
        // Drains the main looper so the menu dialog is created and shown before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle()
        var row = ShadowDialog.getLatestDialog().window!!.decorView.findText(entry)
        // The matching label is usually not clickable itself, so this climbs parents until it
        // reaches one that is. If it reaches a parent that is not a View, row becomes null and the
        // !! below fails the test.
        while (row != null && !row.isClickable) row = row.parent as? View
        row!!.performClick()
    }

    /**
     * Returns null when the magazine has no entry or no magazinePinnedItem field.
     */
    private fun pinnedOnServer() = DevServer.edit { state -> state.magazines[magazine]?.get("magazinePinnedItem")?.asString }

    @Test
    fun pinningAnItemListsItFirstAndUnpinningTakesThePinOff() {
        ReturningUser.signIn()
        var activity = open()
        ReturningUser.idleUntil { titles(activity).size == 2 }
        // Before pinning, herbs comes first and birds second.
        assertEquals(listOf("Five herbs that grow on a windowsill", birds), titles(activity))

        chooseFromMenu(activity, birds, app.getString(R.string.item_pin))
        // Waits for both the server write and the toast, since either may arrive first.
        ReturningUser.idleUntil { pinnedOnServer() == "item-8" && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("item-8", pinnedOnServer())
        assertEquals(app.getString(R.string.item_pin_message_success), ShadowToast.getTextOfLatestToast())

        // Opened again: the pinned item comes first, and its menu offers to unpin it.
        activity.finish()
        // A fresh activity fetches the feed again, so the order shown reflects the pin.
        activity = open()
        ReturningUser.idleUntil { titles(activity).size == 2 }
        assertEquals(listOf(birds, "Five herbs that grow on a windowsill"), titles(activity))
        chooseFromMenu(activity, birds, app.getString(R.string.item_unpin))
        // Unpinning leaves the field as an empty string rather than removing it, which is what the
        // test expects.
        ReturningUser.idleUntil { pinnedOnServer() == "" }
        assertEquals("", pinnedOnServer())
        // Waits for the exact unpin text, because the latest toast may still be the earlier pin
        // message.
        ReturningUser.idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.item_unpin_message_success) }
        assertEquals(app.getString(R.string.item_unpin_message_success), ShadowToast.getTextOfLatestToast())
    }
}
