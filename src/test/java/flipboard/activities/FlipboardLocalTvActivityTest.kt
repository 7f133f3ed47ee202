package flipboard.activities

import ads.ExploreLauncher
import android.os.Looper
import android.view.View
import android.widget.Spinner
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.core.R
import flipboard.service.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.FlipPages.findText
import testing.FlipPages.layOut
import testing.Waits.waitFor
import java.time.Duration

/**
 * Local TV as a reader reaches it: Explore's TV tab (the TV home, laid out from the server's
 * settings) lists Local TV among its categories, and a tap opens it against the stand-in server's
 * local stations: it opens on the stored location with that station's feed; picking another
 * station in the spinner opens its feed and is remembered.
 */
@RunWith(RobolectricTestRunner::class)
class FlipboardLocalTvActivityTest : DevServerTest() {

    private fun FlipboardLocalTvActivity.spinner() = findViewById<Spinner>(R.id.local_tv_location_spinner)

    private fun FlipboardLocalTvActivity.showsFeedOf(station: String, title: String) {
        waitFor { spinner().adapter != null }
        assertEquals(station, spinner().selectedItem)
        waitFor { getFeedItems().orEmpty().any { it.title == title } }
    }

    @Test
    fun localTvOpensTheStoredLocationAndRemembersAnother() {
        // Baymouth was chosen earlier.
        AppPreferences.sharedPreferences().edit().putString("flipboard_tv_local_location", "flipboard/topic%2Flocal-baymouth").apply()

        val home = ReturningUser.openHome()
        ExploreLauncher.openExplore(home.get(), "tv", "test")
        home.newIntent(shadowOf(home.get()).nextStartedActivity)
        val pager = home.get().findViewById<View>(R.id.search_presenter_pager)
        waitFor { layOut(home.get()); pager.findText("Local TV") != null }
        pager.findText("Local TV")!!.performClick()
        val first = Robolectric.buildActivity(FlipboardLocalTvActivity::class.java, shadowOf(home.get()).nextStartedActivity).setup()
        val tv = first.get()
        tv.showsFeedOf("Baymouth TV", "Baymouth harbour festival draws record crowds")

        // The reader picks Riverton in the dropdown (its row sets the spinner's selection); as on a
        // device, the spinner tells the screen once it has laid out the pick.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        tv.spinner().setSelection(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("flipboard/topic%2Flocal-riverton", AppPreferences.sharedPreferences().getString("flipboard_tv_local_location", null))
        val second = Robolectric.buildActivity(FlipboardLocalTvActivity::class.java, shadowOf(tv).nextStartedActivity).setup()
        second.get().showsFeedOf("Riverton TV", "Riverton bridge reopens after repairs")
        // The screens close, their feeds with them.
        first.pause().stop().destroy()
        second.pause().stop().destroy()
    }
}
