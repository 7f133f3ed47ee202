package flipboard.gui.section

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.activities.VideoActivity
import flipboard.flip.FlipView
import flipboard.gui.section.item.AdButtonGroup
import flipboard.service.FlintOverrides
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import settings.NglSettings
import testing.FlipPages.all
import testing.FlipPages.drag
import testing.FlipPages.layOut
import java.time.Duration

/**
 * A section read as flipped pages gets the ad server's full page ad on a page of its own: its
 * picture with its buttons over it, its impression reported once its page is reached. A button
 * reports the click and opens its link; the video button plays the ad's video.
 */
@RunWith(RobolectricTestRunner::class)
class FullPageAdTest : DevServerTest() {

    /** A topic with subsection tabs: with the display mode set to pages, its first subsection is read as pages. */
    private val cycling = "flipboard/topic%2Fcycling"

    @After
    fun noOverride() {
        FlintOverrides.adOverride = null
    }

    private fun waitFor(state: () -> String = { "" }, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out " + state(), condition())
    }

    @Test
    fun theFullPageAdShowsItsButtonsWhichOpenItsLinkAndPlayItsVideo() {
        // A signed-in reader (home asked for their consent) with the display mode set to pages.
        ReturningUser.openHome()
        NglSettings.isNglEnabled = false
        FlintOverrides.adOverride = "ad-8"
        DevServer.edit { state ->
            for (n in 1..12) {
                state.items["frame-$n"] = JsonObject().apply {
                    addProperty("id", "frame-$n")
                    addProperty("type", "post")
                    addProperty("service", "flipboard")
                    addProperty("sectionID", cycling)
                    addProperty("title", "Frame number $n")
                    addProperty("text", "Notes on frame $n.")
                    addProperty("sourceURL", "https://lens.example/frame-$n")
                    addProperty("sourceDomain", "lens.example")
                    addProperty("dateCreated", 1765560000L + n)
                }
            }
        }
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), cycling, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        fun flip() = activity.window.decorView.also { layOut(activity) }.all().filterIsInstance<FlipView>().firstOrNull()
        // The ad's page goes in after the page being read: the reader flips on until they reach it.
        var buttons: AdButtonGroup? = null
        waitFor({ activity.window.decorView.all().map { it.javaClass.simpleName }.distinct().toString() }) { (flip()?.adapter?.count ?: 0) >= 2 }
        for (page in 1..4) {
            val flip = flip()!!
            drag(flip)
            layOut(activity)
            val shown = (0 until flip.childCount).map { flip.getChildAt(it) }
                .filterIsInstance<SectionPageView>().firstOrNull { flip.adapter!!.getItemPosition(it) == flip.currentItem }
            buttons = shown?.all()?.filterIsInstance<AdButtonGroup>()?.firstOrNull()
            if (buttons != null) break
        }
        assertTrue("no ad page: " + DevServer.edit { it.adQueries.toList() }, buttons != null)
        // The flip settles on the ad's page as the pager is drawn (Robolectric draws no frames, so
        // the test asks it to scroll as a frame would): reaching the page reports its impression.
        waitFor { flip()!!.computeScroll(); "/track/impression/ad-8" in DevServer.edit { it.trackingHits.toList() } }
        fun button(text: String) = buttons!!.all().first { v -> (v as? TextView)?.text == text }.parent as View
        button("Shop lenses").performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("https://lens-shop.example/lenses", detail.getStringExtra("detail_open_url"))
        waitFor { "/track/click/ad-8" in DevServer.edit { it.trackingHits.toList() } }

        button("Watch the film").performClick()
        val video = shadowOf(activity).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, video.component!!.className)
        assertEquals("https://lens-shop.example/autumn-film.mp4", video.getStringExtra("video_url"))
    }
}
