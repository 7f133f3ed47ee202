/*
 * Tests the home screen (HomeCarouselActivity) as a returning user who opens the app against
 * DevServer. Most tests open home with ReturningUser.openHome and poll with idleUntil until the
 * data has loaded. Several helpers measure the decor view at 1080x1920 and then keep only views
 * whose on-screen x lies in 0..1079, since the ViewPager keeps neighbouring pages attached beside
 * the shown one. Page switching is read through shownPage, which indexes the bottom ViewFlipper.
 * Navigation results are read from the activities that Robolectric records as started.
 */
package flipboard.gui.board

import ads.ActivityNavigator
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.viewpager.widget.ViewPager
import androidx.appcompat.app.AlertDialog
import devserver.DevServer
import devserver.DevServerTest
import flipboard.activities.DetailActivity
import devserver.ReturningUser
import flipboard.core.R
import flipboard.gui.section.item.StoryboardHeroItemView
import intents.IntentExtras
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FlipboardManager
import flipboard.service.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import settings.NglSettings
import testing.FlipPages
import testing.FlipPages.all
import testing.FlipPages.findText

/**
 * A returning user starts the app and lands on home: the cover stories of their favourite sections
 * from the server (For You, its cover over the lead item's picture), then those sections; the bottom tabs switch pages; the navigator's entries open
 * home on the tab they name; the profile tab's settings button opens the settings; an item of a
 * favourite's page opens in the article view; a magazine on home is deleted from its cover's menu;
 * read as flipped pages, a followed topic's page opens on its cover, where
 * its storyboard is the hero that opens it and shows its item menu.
 */
@RunWith(RobolectricTestRunner::class)
class HomeCarouselActivityTest : DevServerTest() {

    /**
     * Index of the flipper's shown child. 0 is home, and 1 to 4 match bottom-nav children 1 to 4
     * as the tab test maps them.
     */
    private fun HomeCarouselActivity.shownPage(): Int = findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper).displayedChild

    @Test
    fun returningUserLandsOnTheCoverStoriesOfTheirFavourites() {
        val home = ReturningUser.openHome().get()
        // The section shown first on home is the cover stories section.
        val coverStories = home.getCurrentSection()!!
        ReturningUser.idleUntil { coverStories.items.size == 3 }

        assertEquals(User.COVER_STORIES_REMOTE_ID, coverStories.remoteId)
        assertEquals(
            listOf("Five herbs that grow on a windowsill", "When to plant garlic", "Feeder birds to look for in December"),
            coverStories.items.map { it.title }
        )
        val titleBar = home.findViewById<SlidingTitleLayout>(R.id.home_carousel_title_bar)
        val titles = mutableListOf<String>()
        // Gathers uppercased TextView texts in child order, recursing into groups, so list order
        // follows the order of the views in the title bar.
        fun collect(group: ViewGroup) {
            for (i in 0 until group.childCount) when (val child = group.getChildAt(i)) {
                is TextView -> titles += child.text.toString().uppercase()
                is ViewGroup -> collect(child)
            }
        }
        collect(titleBar)
        assertTrue(titles.toString(), titles.containsAll(listOf("FOR YOU", "GARDENING", "BIRDWATCHING")))
        // Gardening precedes Birdwatching, matching the server's follow order.
        assertTrue(titles.indexOf("GARDENING") < titles.indexOf("BIRDWATCHING"))

        // The cover: the lead item's picture under its title and the cover stories' name.
        val root = home.window.decorView
        // Lays out before each lookup, so the cover's visibility reflects the latest pass after
        // the data arrives.
        fun cover(): View? {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            return root.findViewById(R.id.home_carousel_cover_image)
        }
        ReturningUser.idleUntil { cover()?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, cover()?.visibility)
        assertEquals("For You", root.findViewById<TextView>(R.id.home_carousel_cover_section_title).text.toString())
    }

    @Test
    fun bottomTabsSwitchBetweenTheirPages() {
        val home = ReturningUser.openHome().get()
        val tabs = home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav)
        val pages = home.findViewById<ViewFlipper>(R.id.bottom_nav_ui_view_flipper)
        assertEquals(0, home.shownPage())
        // Each tab shows its own page: following, explore, notifications, profile.
        val pageViews = listOf(R.id.toc_recyclerview, R.id.search_presenter_search_bar, R.id.notifications_presenter_list, R.id.profile_page_header)
        pageViews.forEachIndexed { index, viewId ->
            tabs.getChildAt(index + 1).performClick()
            assertEquals(index + 1, home.shownPage())
            // The page's marker view must be inside the flipper's currently shown view.
            assertNotNull(pages.currentView.findViewById(viewId))
        }
        // Back from a tab returns to home.
        home.onBackPressed()
        // Back from a tab page returns to page 0 rather than leaving home.
        assertEquals(0, home.shownPage())
    }

    @Test
    fun navigatorEntriesOpenHomeOnTheirTab() {
        // The controller is kept so that started intents can be delivered to the same activity
        // through newIntent.
        val controller = ReturningUser.openHome()
        val home = controller.get()
        // Each navigator call starts a HomeCarouselActivity intent. Delivering that intent to the
        // running home switches its page, and the function returns the new page index.
        fun followTo(): Int {
            val next = shadowOf(home).nextStartedActivity
            assertEquals(HomeCarouselActivity::class.java.name, next.component?.className)
            controller.newIntent(next)
            return home.shownPage()
        }
        ActivityNavigator.openNotifications(home, null, "test")
        // Notifications lead to 3, Following to 1, Profile to 4 and the section page to 0.
        assertEquals(3, followTo())
        ActivityNavigator.openFollowingOrCustomFeeds(home, false, "test")
        assertEquals(1, followTo())
        ActivityNavigator.openProfile(home, "test")
        assertEquals(4, followTo())
        ActivityNavigator.openSectionPage(home, "test")
        assertEquals(0, followTo())
    }

    @Test
    fun theProfileTabsSettingsButtonOpensTheSettings() {
        val home = ReturningUser.openHome().get()
        // Child 4 of the bottom nav is the profile tab.
        home.findViewById<ViewGroup>(R.id.bottom_nav_ui_bottom_nav).getChildAt(4).performClick()
        home.findViewById<android.view.View>(R.id.profile_page_header_settings).performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(FLPreferenceActivity::class.java.name, opened.component?.className)
    }

    @Test
    fun anItemOfAFavouritesPageOpensInTheArticleView() {
        val home = ReturningUser.openHome().get()
        val pager = home.findViewById<ViewPager>(R.id.home_carousel_pager)
        // Waits for more than two pages so that index 1 exists.
        ReturningUser.idleUntil { (pager.adapter?.count ?: 0) > 2 }
        // Switches without smooth scrolling, so the new page is current at once.
        pager.setCurrentItem(1, false)
        val gardening = home.getCurrentSection()!!
        // A tap on a row's comment button, on the page that shows (the others lie beside it).
        val root = home.window.decorView
        // Matches views by content description "Comment". Only a button whose left edge lies in
        // 0..1079 on screen belongs to the shown page.
        fun commentButton(): View? {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val buttons = ArrayList<View>().also { root.findViewsWithText(it, "Comment", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
            return buttons.firstOrNull { IntArray(2).also(it::getLocationOnScreen)[0] in 0 until 1080 }
        }
        ReturningUser.idleUntil { gardening.items.isNotEmpty() && commentButton() != null }
        commentButton()!!.performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, opened.component?.className)
        // The article screen built from the started intent stays open after setup, so it accepted
        // the item.
        assertFalse(Robolectric.buildActivity(DetailActivity::class.java, opened).setup().get().isFinishing)
    }

    @Test
    fun aMagazineOnHomeIsDeletedFromItsCoversMenu() {
        // Lenses and Night Skies, Owen's own magazine, is on his home (the data).
        val home = ReturningUser.openHome("owen@mail.example", "oak-and-iron-3").get()
        val pager = home.findViewById<ViewPager>(R.id.home_carousel_pager)
        // Waits for the pages and for the user's magazines, so the magazine's menu is built with
        // the magazine known.
        ReturningUser.idleUntil { (pager.adapter?.count ?: 0) > 2 && FlipboardManager.instance.currentUser.magazines.isNotEmpty() }
        pager.setCurrentItem(2, false)
        // The cover's button (the one on the page that shows) opens the magazine's menu.
        val root = home.window.decorView
        fun coverButton(): View? {
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1080, 1920)
            val buttons = ArrayList<View>().also { root.findViewsWithText(it, "More options", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
            // Also requires isShown, because a hidden button can still sit on the shown page.
            return buttons.firstOrNull { it.isShown && IntArray(2).also(it::getLocationOnScreen)[0] in 0 until 1080 }
        }
        ReturningUser.idleUntil { coverButton() != null }
        coverButton()!!.performClick()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        // FIND_VIEWS_WITH_TEXT matches text containing "Delete". The walk climbs to the first
        // clickable ancestor, since the label itself may not take clicks.
        var delete = ArrayList<View>().also { sheet.findViewsWithText(it, "Delete", View.FIND_VIEWS_WITH_TEXT) }.first()
        while (!delete.isClickable) delete = delete.parent as View
        delete.performClick()
        // Deleting asks for confirmation in an AlertDialog; the positive button confirms.
        ReturningUser.idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The deletion is done once the server's magazines no longer hold the magazine's id.
        ReturningUser.idleUntil { DevServer.edit { NIGHT_SKIES !in it.magazines } }
        assertFalse(DevServer.edit { NIGHT_SKIES in it.magazines })
    }

    @Test
    fun aFollowedTopicsFlippedCoverHasItsStoryboardAsTheHero() {
        // Turned off so that the topic's page is shown as flipped pages, where the storyboard hero
        // appears.
        NglSettings.isNglEnabled = false
        // Wildlife is added to the follows before home opens, so its page is among the carousel's.
        DevServer.edit { state -> state.follows["1001"]!!.add("flipboard/topic%2Fwildlife") }
        val home = ReturningUser.openHome().get()
        val pager = home.findViewById<ViewPager>(R.id.home_carousel_pager)
        ReturningUser.idleUntil { (pager.adapter?.count ?: 0) > 4 }
        // findSectionPosition turns the topic's remote id into its pager index.
        pager.setCurrentItem((pager.adapter as CarouselAdapter).findSectionPosition("flipboard/topic%2Fwildlife"), false)
        // Lays the window out on each poll until a storyboard hero view exists.
        FlipPages.waitFor { FlipPages.layOut(home); all(home.window.decorView, StoryboardHeroItemView::class.java).isNotEmpty() }
        // single() also checks that exactly one hero is shown.
        val hero = all(home.window.decorView, StoryboardHeroItemView::class.java).single()
        assertEquals("A year on the marsh", hero.findViewById<TextView>(R.id.storyboard_hero_item_title).text.toString())
        // The overflow button opens the item menu as a dialog containing "Hide this story".
        hero.findViewById<View>(R.id.storyboard_hero_item_action_bar_overflow).performClick()
        assertNotNull(ShadowDialog.getLatestDialog().window!!.decorView.findText("Hide this story"))
        hero.performClick()
        // Tapping the hero opens the storyboard, passing its id as EXTRA_SECTION_ID.
        assertEquals("flipboard/storyboard%2Fmarsh-year", shadowOf(home).nextStartedActivity.getStringExtra(IntentExtras.EXTRA_SECTION_ID))
    }

    @Test
    fun homeLeftNoLongerFollowsTheFavourites() {
        val left = ReturningUser.openHome()
        val pager = left.get().findViewById<ViewPager>(R.id.home_carousel_pager)
        ReturningUser.idleUntil { (pager.adapter?.count ?: 0) > 2 }
        val pages = pager.adapter!!.count
        // The first home is torn down after its page count has been recorded.
        left.pause().stop().destroy()
        // Home opened again after a topic was followed: its favourites come anew, to it alone.
        DevServer.edit { state -> state.follows["1001"]!!.add("flipboard/topic%2Fwildlife") }
        // A new home is built from the same intent.
        val again = Robolectric.buildActivity(HomeCarouselActivity::class.java, left.intent).setup().get()
        val shown = again.findViewById<ViewPager>(R.id.home_carousel_pager)
        ReturningUser.idleUntil { (shown.adapter?.count ?: 0) > pages }
        assertEquals(pages + 1, shown.adapter!!.count)
        // The old pager's adapter keeps its old count, so the destroyed home no longer receives
        // favourites updates.
        assertEquals(pages, pager.adapter!!.count)
    }

    private companion object {
        /**
         * The remote id of Owen's magazine, as the server's magazines map keys it.
         */
        const val NIGHT_SKIES = "flipboard/magazine%2F5002"
    }
}
