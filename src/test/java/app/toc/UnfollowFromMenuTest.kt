/*
 * Drives home's Following tab against the dev server. The test adds cycling to user 1001's
 * follows, opens home, switches to the second bottom-nav tab and waits for three grid tiles. It
 * then walks the Cycling tile's options popup, its Unfollow entry and the confirmation dialog.
 * Finally it polls until both the server's follow list and the tiles drop the section. The helpers
 * lay the RecyclerView out by hand and search view trees so that the test has children to read and
 * click.
 */
package app.toc

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.core.R
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Unfollowing a section from its menu on home's Following tab: once confirmed, the server's list
 * of the user's sections and home's tiles no longer have it.
 */
@RunWith(RobolectricTestRunner::class)
class UnfollowFromMenuTest : DevServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    private val cycling = "flipboard/topic%2Fcycling"

    /**
     * A RecyclerView has child views only after measure and layout, so the list is laid out at a
     * fixed 1080 by 4000 px first; the result holds only the tiles that fit and are bound at that
     * size.
     */
    private fun tiles(list: RecyclerView): List<TocGridTile> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }.filterIsInstance<TocGridTile>()
    }

    private fun TocGridTile.title() = findViewById<TextView>(R.id.toc_grid_tile_title).text.toString()

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match, or null when none matches.
     */
    private fun View.find(match: (View) -> Boolean): View? = when {
        match(this) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(match) }
        else -> null
    }

    @Test
    fun unfollowingASectionFromItsMenuTakesItOffTheServerAndHome() {
        // getOrPut creates the user's list if it is absent; added to the two follows left at the
        // end (see the assertion below), this gives the three tiles waited for next.
        DevServer.edit { state -> state.follows.getOrPut(TESSA) { mutableListOf() } += cycling }
        val home = ReturningUser.openHome().get()
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(1).performClick()
        val list = home.findViewById<RecyclerView>(R.id.toc_recyclerview)
        ReturningUser.idleUntil { tiles(list).size == 3 }

        // The tile's menu, its Unfollow entry, then the confirmation.
        tiles(list).first { it.title() == "Cycling" }.findViewById<View>(R.id.toc_grid_tile_options).performClick()
        // Runs the work posted by the click so that the popup exists before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val menu = shadowOf(app).latestPopupWindow.contentView.find { it is ListView } as ListView
        // first throws if no adapter item's text equals the Unfollow string, which fails the test
        // at this step.
        val entry = (0 until menu.adapter.count).first { menu.adapter.getItem(it).toString() == app.getString(R.string.unfollow_button) }
        menu.performItemClick(null, entry, menu.adapter.getItemId(entry))
        shadowOf(Looper.getMainLooper()).idle()
        // The button's text is compared ignoring case, so it matches even when the label is shown
        // in a different case from the string resource.
        ShadowDialog.getLatestDialog().window!!.decorView
            .find { it is TextView && it.isClickable && it.text.toString().equals(app.getString(R.string.unfollow_button), ignoreCase = true) }!!
            .performClick()

        // toList copies the list inside edit, so the caller gets a snapshot rather than the
        // server's live list.
        fun followedOnServer() = DevServer.edit { state -> state.follows[TESSA].orEmpty().toList() }
        // Both conditions are polled together because the server and the tiles update separately.
        ReturningUser.idleUntil { cycling !in followedOnServer() && tiles(list).size == 2 }
        assertEquals(listOf("flipboard/topic%2Fgardening", "flipboard/topic%2Fbirdwatching"), followedOnServer())
        assertEquals(setOf("Gardening", "Birdwatching"), tiles(list).map { it.title() }.toSet())
        // Checks the local user model as well as the server and the tiles.
        assertNull(FlipboardManager.instance.currentUser.findSection(cycling))
    }

    private companion object {
        const val TESSA = "1001"
    }
}
