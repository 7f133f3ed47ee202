package flipboard.service

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.consent.ConsentManager
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.gson.JsonObject
import devserver.DevServer
import devserver.DevServerTest
import devserver.ReturningUser
import feed.packages.AbstractAdItem
import feed.packages.SectionFeedAdapter
import flipboard.activities.SectionActivity
import flipboard.core.R
import flipboard.gui.section.item.ConstructedNativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import testing.Waits.waitFor

/**
 * A signed-in reader scrolls a section's feed: the feed asks the ad server (the stand-in server)
 * for an ad, places it further down, reports its impression when its row is shown and its click
 * when it is tapped; the server records both. An ad the server hands to the ad network shows in
 * the network's ad view. Where the GDPR applies, the feed waits for the
 * answer to the consent notice, and its ad query carries that answer. The ads settings' unit
 * override sends the network's request to the unit it names.
 */
@RunWith(RobolectricTestRunner::class)
class FeedAdsTest : DevServerTest() {

    private val gardening = "flipboard/topic%2Fgardening"

    private fun addItems(count: Int, sectionId: String) = DevServer.edit { state ->
        for (n in 1..count) {
            state.items["row-$n"] = JsonObject().apply {
                addProperty("id", "row-$n")
                addProperty("type", "post")
                addProperty("service", "flipboard")
                addProperty("sectionID", sectionId)
                addProperty("title", "Seed packet $n")
                addProperty("authorDisplayName", "Owen Marsh")
                addProperty("dateCreated", 1766000000L + n)
            }
        }
    }

    /** A section's feed, opened as a tap on the section opens it, laid out on a phone's screen. */
    private fun openFeed(sectionId: String = gardening): Pair<SectionActivity, RecyclerView> {
        addItems(20, sectionId)
        val intent = SectionActivity.createIntent(RuntimeEnvironment.getApplication(), sectionId, "test")
        val activity = Robolectric.buildActivity(SectionActivity::class.java, intent).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.activepage_wrapper_recyclerview_id)
        waitFor { layout(activity); (list.adapter?.itemCount ?: 0) > 20 }
        return activity to list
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

    private fun hits() = DevServer.edit { it.trackingHits.toList() }

    /**
     * Scrolls down a little, which makes the feed ask for an ad, waits for the ad's row (placed
     * below what the reader has seen) and scrolls to it: the view of the row that passes [isAd].
     */
    private fun scrollToAd(activity: SectionActivity, list: RecyclerView, isAd: (View) -> Boolean): View {
        list.scrollBy(0, 400)
        val adapter = list.adapter as SectionFeedAdapter
        var row = -1
        waitFor { row = adapter.itemsCopy.indexOfFirst { it is AbstractAdItem<*> }; row >= 0 }
        list.scrollToPosition(row)
        var view: View? = null
        waitFor { layout(activity); view = list.find(isAd); view != null }
        return view!!
    }

    @Test
    fun theFeedsAdReportsItsImpressionAndItsClickToTheAdServer() {
        ReturningUser.openHome()
        val (activity, list) = openFeed()

        // Scrolling down asks for an ad; it goes below what the reader has seen. Scrolling on
        // shows the ad's row: its impression is reported.
        val adView = scrollToAd(activity, list) { it is ConstructedNativeAdView }
        assertEquals(listOf(gardening), DevServer.edit { it.adQueries.single()["feed_id"] })
        waitFor { "/track/impression/ad-1" in hits() }
        waitFor { DevServer.edit { it.adMetrics.any { m -> m["metric_value"] == "imp-ad-1" } } }

        // A tap on the ad reports the click.
        adView.performClick()
        waitFor { "/track/click/ad-1" in hits() }
        assertEquals(listOf("/track/impression/ad-1", "/track/click/ad-1"), hits())
    }

    @Test
    @Config(qualifiers = "de-rDE")
    fun whereTheGdprAppliesTheFeedsAdQueryWaitsForTheConsentAnswerAndCarriesIt() {
        // Home asks for consent: the notice shows and stays unanswered while the reader scrolls.
        // (The app asks once per process; a test before in this JVM may have had it asked.)
        ConsentManager.setConsentStatusRetrieved(true)
        ReturningUser.openHome()
        fun accept(): Button? = ShadowDialog.getLatestDialog()?.window?.decorView
            ?.find { it is Button && it.text.toString() == "Accept all" } as Button?
        waitFor { accept() != null }
        val (_, list) = openFeed()
        list.scrollBy(0, 400)
        shadowOf(Looper.getMainLooper()).idle()

        accept()!!.performClick()
        waitFor { DevServer.edit { it.adQueries.isNotEmpty() } }

        // The one query, sent after the answer: with the consent string, and the signed-in
        // reader's identity envelope, which personalised ads may use.
        val queries = DevServer.edit { it.adQueries.toList() }
        assertEquals(listOf(listOf("accept_all")), queries.map { it["gdpr_strings"] })
        assertNotNull(queries.single()["eids"])
    }

    @Test
    fun aNetworkAdShowsInTheFeedInTheNetworksAdView() {
        // The server's answer for woodworking sends the slot to the ad network's native unit.
        ReturningUser.openHome()
        val (activity, list) = openFeed("flipboard/topic%2Fwoodworking")
        val networkAd = scrollToAd(activity, list) { it is NativeAdView }
        waitFor { "/track/impression/ad-4" in hits() }
        val title = networkAd.find { it is TextView && it.text.toString() == "Ad: native" }
        assertNotNull(title)
    }

    @Test
    fun theAdsSettingsUnitOverrideSendsTheNetworksRequestToItsUnit() {
        // The unit override (a unit added by hand in the ads settings) replaces woodworking's
        // native unit: that unit serves a banner, which shows in the slot.
        AdUnitOverrides.unitIdOverride = "/1001/feed/banner"
        try {
            ReturningUser.openHome()
            val (activity, list) = openFeed("flipboard/topic%2Fwoodworking")
            val banner = scrollToAd(activity, list) { it is AdManagerAdView } as AdManagerAdView
            assertEquals("/1001/feed/banner", banner.adUnitId)
        } finally {
            AdUnitOverrides.unitIdOverride = null
        }
    }
}
