package flipboard.gui.section

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.activities.VideoActivity
import flipboard.flip.FlipView
import flipboard.gui.section.item.AdButtonGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import settings.NglSettings
import testing.FlipPages.all
import testing.FlipPages.drag
import testing.FlipPages.findText
import testing.FlipPages.layOut
import testing.LoadingWebView
import java.time.Duration

/**
 * A section read as flipped pages gets the ad server's full page ad on a page of its own: its
 * picture with its buttons over it, its impression reported once its page is reached. A button
 * reports the click and opens its link; the video button plays the ad's video.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingWebView::class])
class FullPageAdTest : DevServerTest() {

    /** A topic with subsection tabs: with the display mode set to pages, its first subsection (itself) is read as pages. */
    private val photography = "flipboard/topic%2Fphotography"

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
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), photography, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        fun flip() = activity.window.decorView.also { layOut(activity) }.all().filterIsInstance<FlipView>().firstOrNull()
        // The feed's ads come one at a time: each page with an ad, once reached, asks for the next.
        // The full page ad is the fourth: the reader flips on past the others until they reach it.
        var buttons: AdButtonGroup? = null
        var bannerShown = false
        waitFor({ activity.window.decorView.all().map { it.javaClass.simpleName }.distinct().toString() }) { (flip()?.adapter?.count ?: 0) >= 2 }
        for (page in 1..16) {
            val flip = flip()!!
            drag(flip)
            layOut(activity)
            val shown = (0 until flip.childCount).map { flip.getChildAt(it) }
                .filterIsInstance<SectionPageView>().firstOrNull { flip.adapter!!.getItemPosition(it) == flip.currentItem }
            // The ad network's banner (ad-7) shows on its page before; the banner's page has an empty button row.
            bannerShown = bannerShown || shown?.findText("Ad: banner") != null
            buttons = shown?.all()?.filterIsInstance<AdButtonGroup>()?.firstOrNull { it.findText("Shop lenses") != null }
            if (buttons != null) break
            // The ad server's answer to a page that was reached comes over the network.
            repeat(25) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); Thread.sleep(20) }
        }
        assertTrue("no ad page: " + DevServer.edit { it.adQueries.toList() }, buttons != null && bannerShown)
        // Its picture shows over the page, the buttons over it.
        val picture = (buttons!!.parent as View).all().filterIsInstance<ImageView>().first()
        waitFor { picture.isShown && picture.drawable != null }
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
