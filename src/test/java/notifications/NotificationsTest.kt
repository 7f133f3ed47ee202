/*
 * Checks the home screen's notifications tab against the server for a returning user. The first
 * test waits for the tab's dot, opens the tab and checks the rows it lists: their text, order and
 * view types. It then waits for the dot to clear and checks that the server recorded the shown
 * notifications as read for the user. The second test opens one row's overflow menu and reads the
 * titles of the popup's entries.
 */
package notifications

import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.core.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Home's notifications tab: the dot on the tab shows there are unread notifications on the server;
 * the page lists them, newest first, each kind in its own row (invite accepted and follow, add,
 * comment, like); once they were shown the server counts them read and the dot goes.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest : DevServerTest() {

    /**
     * The dot must appear before the tab is opened, so the read count at the end comes only from
     * the rows this test shows.
     */
    @Test
    fun theTabListsTheServersNotificationsAndItsDotClearsOnceRead() {
        val home = ReturningUser.openHome().get()
        // The fourth child of the bottom navigation (index 3) is taken to be the notifications
        // tab.
        val tab = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(3)
        val dot = tab.findViewById<View>(R.id.bottom_nav_view_dot)
        // The unread state arrives from the server after home opens, so the test waits for it
        // before asserting.
        ReturningUser.idleUntil { dot.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, dot.visibility)

        tab.performClick()
        val list = home.findViewById<RecyclerView>(R.id.notifications_presenter_list)
        // The list is measured and laid out by hand at a fixed 1080 by 4000 pixels so that the
        // RecyclerView creates its child rows. Each call lays it out again, so it counts rows
        // added since the last call; 4000 pixels leaves room for all five.
        fun rows(): List<View> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            return (0 until list.childCount).map { list.getChildAt(it) }
        }
        ReturningUser.idleUntil { rows().size == 5 }
        // The row text can carry more after the expected phrase, so only the start is compared.
        val texts = rows().map { it.findViewById<TextView>(R.id.notification_item_text).text.toString() }
        val expected = listOf(
            "Ruth Calder accepted your invite to Backyard Notes",
            "Owen Marsh started following you",
            "Ruth Calder added your post to Backyard Notes",
            "Ruth Calder commented on your post",
            "Owen Marsh liked your post",
        )
        expected.forEachIndexed { i, text -> assertTrue(texts[i], texts[i].startsWith(text)) }
        // The adapter's view-type ints are mapped back to the enum through their ordinal. The
        // accepted-invite and follow rows share ITEM_ACCEPT_INVITE, so five rows give four
        // distinct kinds.
        val kinds = (0 until 5).map { NotificationAdapter.ViewType.fromOrdinal(list.adapter!!.getItemViewType(it)) }
        assertEquals(
            listOf(
                NotificationAdapter.ViewType.ITEM_ACCEPT_INVITE, NotificationAdapter.ViewType.ITEM_ACCEPT_INVITE,
                NotificationAdapter.ViewType.ITEM_ADD, NotificationAdapter.ViewType.ITEM_COMMENT, NotificationAdapter.ViewType.ITEM_LIKE,
            ),
            kinds
        )

        // The dot clears only after the server counts the shown notifications as read, so this
        // waits rather than checking at once.
        ReturningUser.idleUntil { dot.visibility != View.VISIBLE }
        assertEquals(View.GONE, dot.visibility)
        // All five listed rows must be counted as read for user 1001.
        assertEquals(5, DevServer.edit { it.readNotifications["1001"] })
    }

    /** Tessa taps the overflow of Ruth's comment notification: its menu opens with mute, block and flag. */
    @Test
    fun aNotificationsOverflowOpensItsMenu() {
        val home = ReturningUser.openHome().get()
        ReturningUser.notificationRow(home, "Ruth Calder commented on your post")
            .findViewById<View>(R.id.notification_item_button_overflow).performClick()
        // Running the main looper's queued work lets the click's popup show before it is
        // inspected.
        shadowOf(Looper.getMainLooper()).idle()

        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue("no menu shown", popup?.isShowing == true)
        // Searches depth-first through the view tree and returns every ListView, since the popup's
        // list sits somewhere inside its content view.
        fun View.lists(): List<ListView> = if (this is ListView) listOf(this) else (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).lists() } }.orEmpty()
        val menu = popup!!.contentView.lists().first()
        val titles = (0 until menu.adapter.count).map { (menu.adapter.getItem(it) as MenuItem).title.toString() }
        // The middle entry is built from the comment author's name; the other two come from string
        // resources.
        assertEquals(listOf(home.getString(R.string.show_less_mute_user), "Block Ruth Calder", home.getString(R.string.flag_inappropriate)), titles)
    }
}
