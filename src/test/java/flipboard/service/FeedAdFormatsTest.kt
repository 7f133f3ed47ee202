package flipboard.service

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.PublisherLineItems
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import feed.packages.AbstractAdItem
import feed.packages.SectionFeedAdapter
import flipboard.activities.DetailActivity
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.MraidAdItemView
import flipboard.gui.PersistentVideoAdFloater
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.ConstructedNativeAdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import testing.LoadingWebView
import testing.Waits.waitFor

/**
 * The other formats of the ad server's answers, each shown in a section's feed as the feed picks
 * its row: a video ad plays in the feed's video ad row, an MRAID ad's creative is loaded before
 * its row goes in (each reports its impression once seen), and an answer that sends the slot to the ad network's banner unit shows the
 * network's banner. A slot sent to a network unit where the publisher set up a creative of one of
 * the app's custom formats shows that creative as the app builds it. (The ads are named with the
 * ads settings' ad override.)
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LoadingWebView::class])
class FeedAdFormatsTest : DevServerTest() {

    private val photography = "flipboard/topic%2Fphotography"

    @After
    fun noOverride() {
        FlintOverrides.adOverride = null
        PublisherLineItems.clear()
    }

    private fun layout(activity: SectionActivity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
    }

    private fun View.find(test: (View) -> Boolean): View? = when {
        test(this) -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(test) }
        else -> null
    }

    /**
     * A signed-in reader opens the photography feed and scrolls: the ad named [adId] is asked for,
     * placed below what they have seen and scrolled to. Returns the view of its row that passes [isAd].
     */
    private fun scrollToAd(adId: String, isAd: (View) -> Boolean): View {
        FlintOverrides.adOverride = adId
        ReturningUser.openHome()
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), photography, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.activepage_wrapper_recyclerview_id)
        waitFor { layout(activity); (list.adapter?.itemCount ?: 0) > 15 }
        list.scrollBy(0, 400)
        val adapter = list.adapter as SectionFeedAdapter
        var row = -1
        waitFor { row = adapter.itemsCopy.indexOfFirst { it is AbstractAdItem<*> }; row >= 0 }
        assertTrue(DevServer.edit { it.adQueries.any { q -> q["ad_override"] == listOf(adId) } })
        // The ad's row comes to the top of the screen; the reader scrolls on a little, and the
        // rows on screen are told they are seen.
        (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(row, 0)
        var view: View? = null
        waitFor { layout(activity); view = list.find(isAd); view != null }
        list.scrollBy(0, 1)
        return view!!
    }

    private fun hits() = DevServer.edit { it.trackingHits.toList() }

    @Test
    fun aVideoAdPlaysInTheFeedsVideoAdRow() {
        val video = scrollToAd("ad-5") { it is PersistentVideoAdFloater } as PersistentVideoAdFloater
        assertNotNull(video.find { it is TextView && it.text.toString() == "Tripods that fold to a pocket" })
        assertNotNull(video.find { it is TextView && it.text.toString() == "See the range" })
        waitFor { "/track/impression/ad-5" in hits() }
    }

    @Test
    fun anMraidAdGoesInOnceItsCreativeHasLoaded() {
        val mraid = scrollToAd("ad-6") { it is MraidAdItemView } as MraidAdItemView
        val webView = mraid.find { it is WebView } as WebView
        val loaded = shadowOf(webView).lastLoadDataWithBaseURL
        assertTrue(loaded.data, "Light filters, all sizes" in loaded.data)
        waitFor { "/track/impression/ad-6" in hits() }
    }

    @Test
    fun aSlotSentToTheNetworksBannerUnitShowsItsBanner() {
        val banner = scrollToAd("ad-7") { it is AdItemView } as AdItemView
        val adView = banner.find { it is AdManagerAdView } as AdManagerAdView
        assertEquals("/1001/feed/banner", adView.adUnitId)
        assertEquals(300 to 250, adView.adSize!!.width to adView.adSize!!.height)
        assertNotNull(adView.find { it is TextView && it.text.toString() == "Ad: banner" })
    }

    @Test
    fun aCustomFormatAdShowsItsAssetsAndReportsItsImpressionAndClick() {
        // The publisher's creative of the app's native custom format, on the network unit ad-9
        // sends the slot to.
        PublisherLineItems.add("11778778", mapOf(
            "headline" to "Prime lenses, ground by hand", "body" to "Five focal lengths, one mount.",
            "advertiser" to "Lens Shop", "call_to_action" to "Shop primes", "click_url" to "https://lens-shop.example/primes",
        ), mapOf("image" to "https://ads.invalid/primes.png"))
        val ad = scrollToAd("ad-9") { it is ConstructedNativeAdView }
        fun text(t: String) = ad.find { it is TextView && it.text.toString() == t }
        assertNotNull(text("Five focal lengths, one mount."))
        assertNotNull(text("Shop primes"))
        waitFor { "/track/impression/ad-9" in hits() }

        // A tap on the headline opens the creative's page and reports the click.
        text("Prime lenses, ground by hand")!!.performClick()
        waitFor { "/track/click/ad-9" in hits() }
        val detail = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals("https://lens-shop.example/primes", detail.getStringExtra("detail_open_url"))
    }

    @Test
    fun aPromotedStoryboardShowsTheStoryboardTheAdServerGivesForItsCreative() {
        // A storyboard the ad server promotes, and the publisher's creative of the promoted
        // storyboard format naming it (with its sponsor).
        val storyboard = "flipboard/storyboard%2Fspring-light"
        DevServer.edit { state ->
            state.items["storyboard-1"] = JsonObject().apply {
                addProperty("id", "storyboard-1")
                addProperty("type", "section")
                addProperty("service", "flipboard")
                addProperty("sectionID", storyboard)
                addProperty("title", "Spring light, in twelve frames")
                addProperty("dateCreated", 1766000100L)
                add("section", JsonObject().apply {
                    addProperty("remoteid", storyboard)
                    addProperty("title", "Spring light, in twelve frames")
                    addProperty("feedType", "bundle")
                })
            }
        }
        PublisherLineItems.add("11917292", mapOf(
            "RemoteID" to storyboard, "LineItemID" to "li-77", "SponsoredBy" to "Lens Shop", "SponsoredByBrand" to "true",
        ), emptyMap())
        // The storyboard's tile: its title from the ad server, under its sponsor's header.
        val tile = scrollToAd("ad-9") { it.id == R.id.package_storyboard_item_title } as TextView
        assertEquals("Spring light, in twelve frames", tile.text.toString())
        val row = generateSequence(tile as View) { it.parent as? View }.first { it.findViewById<View>(R.id.package_storyboard_item_sponsor_header) != null }
        assertEquals("Lens Shop", row.findViewById<TextView>(R.id.sponsored_gateway_header_brand_name).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.package_storyboard_item_sponsor_header).visibility)
    }
}
