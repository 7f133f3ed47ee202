package flipboard.service

import ads.PageViewSessionInfo
import app.consent.ConsentManager
import android.os.Looper
import devserver.DevServer
import devserver.ReturningUser
import flipboard.app.FlipboardApplication
import flipboard.service.AdMetricsReporter.AdSlotHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.TreeMap

/**
 * A feed's ad slots, as the scrolling feed drives its ad manager: it asks the ad server (the
 * stand-in server) for the next ad, places what comes back in its adapter, counts the ads the
 * reader scrolls to, and reports their impressions, which the server records.
 */
@RunWith(RobolectricTestRunner::class)
class FeedAdSlotTest {

    private lateinit var app: FlipboardApplication
    private val feedRows = TreeMap<Int, AdSlotHolder>()
    private lateinit var adManager: AdMetricsReporter

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as FlipboardApplication
        DevServer.start(app)
        // The feed puts each ad after its last content row (here: row 3, then row 8, ...).
        adManager = AdMetricsReporter(
            activity = app,
            isTablet = false,
            pageViewSessionInfo = PageViewSessionInfo(),
            placedAds = { feedRows },
            tryToPlaceAd = { holder -> feedRows[3 + 5 * feedRows.size] = holder },
        )
    }

    @After
    fun tearDown() {
        adManager.destroy()
        FlintOverrides.adOverride = null
        DevServer.reset()
    }

    private fun scrollTo(section: Section, lastVisibleIndex: Int, itemsSinceLastAd: Int) {
        adManager.fetchAd(
            section = section,
            whiteListImpl = section.remoteId,
            paddingHorizontal = 360,
            usrPlacedAdsTopPadding = 640,
            lastVisibleIndex = lastVisibleIndex,
            insertedItemCount = itemsSinceLastAd,
            isTablet = false,
            floatingViewCoordinator = null,
            neighboringItemIds = { emptyList() },
            brandSafetyKeysProvider = { null },
        )
        awaitMain { !adManager.isFetching }
    }

    private fun awaitMain(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun adSlotIsFilledFromTheAdServerAndItsImpressionIsRecorded() {
        val section = Section("flipboard/topic%2Fgardening", "topic", "Gardening")

        scrollTo(section, lastVisibleIndex = 2, itemsSinceLastAd = 2)

        // The server's first ad for this feed took the slot, with its tracking URLs on the server.
        val holder = feedRows[3]!!
        assertEquals("native", holder.ad.ad_type)
        // The ad server's own ad is shown as a native ad that refers to its item.
        assertEquals("native-ad", holder.ad.item!!.type)
        assertEquals("Seed catalogue: heirloom tomatoes", holder.ad.item!!.refersTo!!.title)
        assertEquals(section.remoteId, holder.ad.sectionId)
        adManager.onAdPlaced(holder, section, null)
        assertEquals(3, adManager.lastPlacedAdIndex())
        val query = DevServer.state.adQueries.single()
        assertEquals(listOf(section.remoteId), query["feed_id"])
        assertEquals(listOf("0"), query["page_index"])
        assertEquals(listOf("2"), query["pages_since_last_ad"])

        // The reader scrolls to row 5: the ad row is counted once; its view reports the impression.
        val seen = adManager.getAdsInRange(0, false, 5, true)
        assertEquals(listOf(3), seen.keys.toList())
        assertTrue(adManager.getAdsInRange(0, false, 5, true).isEmpty())
        adManager.trackImpression(holder.ad, holder.ad.impression_tracking_urls, AdMetricsReporter.MetricType.IMPRESSION)
        // A second report of the same ad sends nothing.
        adManager.trackImpression(holder.ad, holder.ad.impression_tracking_urls, AdMetricsReporter.MetricType.IMPRESSION)

        awaitMain { DevServer.edit { it.trackingHits.isNotEmpty() && it.adMetrics.isNotEmpty() } }
        Thread.sleep(200)
        assertEquals(listOf("/track/impression/ad-1"), DevServer.edit { it.trackingHits.toList() })
        assertEquals(listOf("imp-ad-1"), DevServer.edit { it.adMetrics.map { m -> m["metric_value"] } })

        // The next query tells the server which impression came last.
        scrollTo(section, lastVisibleIndex = 8, itemsSinceLastAd = 4)
        val next = DevServer.state.adQueries.last()
        assertEquals(listOf("1"), next["page_index"])
        assertEquals(listOf("imp-ad-1"), next["impression_value"])
        assertEquals(listOf("impression"), next["impression_event"])
    }

    @Test
    fun unfilledSlotLeavesTheFeedAsItIsAndANoAdAnswerIsTrackedAsSkipped() {
        // A feed the server has no ad for (each feed has its own ad manager): the query goes out,
        // nothing is placed.
        val astronomyRows = TreeMap<Int, AdSlotHolder>()
        val astronomyAds = AdMetricsReporter(app, false, PageViewSessionInfo(), { astronomyRows }, { astronomyRows[3] = it })
        astronomyAds.fetchAd(Section("flipboard/topic%2Fastronomy", "topic", "Astronomy"), null, 360, 640, 2, 2, false, null, { emptyList() }, { null })
        awaitMain { !astronomyAds.isFetching }
        astronomyAds.destroy()
        assertEquals(listOf("flipboard/topic%2Fastronomy"), DevServer.state.adQueries.single()["feed_id"])
        assertTrue(astronomyRows.isEmpty())

        // In the gardening feed the second answer is "no-ad": it takes its row, and scrolling past
        // it reports a skipped slot instead of an impression.
        val gardening = Section("flipboard/topic%2Fgardening", "topic", "Gardening")
        scrollTo(gardening, 2, 2)
        scrollTo(gardening, 8, 4)
        val noAd = feedRows.values.last().ad
        assertEquals("no-ad", noAd.ad_type)
        adManager.getAdsInRange(0, false, 9, true).values.filter { it.ad.ad_type == "no-ad" }.forEach {
            adManager.trackImpression(it.ad, it.ad.impression_tracking_urls, AdMetricsReporter.MetricType.SKIPPED)
        }
        awaitMain { DevServer.edit { it.trackingHits.isNotEmpty() } }
        assertEquals(listOf("/track/skipped/ad-2"), DevServer.edit { it.trackingHits.toList() })

        // Past the server's ads for the feed: no fill, the feed keeps its two ad rows.
        scrollTo(gardening, 14, 5)
        assertEquals(2, feedRows.size)
    }

    @Test
    fun adOverrideFromTheAdsSettingsAsksTheServerForThatAd() {
        FlintOverrides.adOverride = "ad-3"
        scrollTo(Section("flipboard/topic%2Fgardening", "topic", "Gardening"), 2, 2)
        assertEquals(listOf("ad-3"), DevServer.state.adQueries.single()["ad_override"])
        assertEquals("Winter tyres, half price this week", feedRows[3]!!.ad.item!!.refersTo!!.title)
    }

    @Test
    fun adNetworkSlotIsLoadedThroughTheNetworkAndEmptyWhenItDoesNotFill() {
        // The server's answer for woodworking is a redirect to the ad network's unit: the
        // network's native ad fills the slot, under the server's ad.
        val woodworking = Section("flipboard/topic%2Fwoodworking", "topic", "Woodworking")
        scrollTo(woodworking, 2, 2)
        awaitMain { feedRows.isNotEmpty() }
        val item = feedRows[3]!!.ad.item!!
        assertEquals("native-ad", item.type)
        assertEquals("native-adx", item.refersTo!!.type)
        assertEquals("Ad: native", item.refersTo!!.title)
        assertEquals("imp-ad-4", feedRows[3]!!.ad.impressionValue)

        // With the network's native ads off in the settings only a banner is asked for, which the
        // network does not fill: the slot stays, as "no-ad".
        AppSettings.config().dfpMinAppVersionNative = null
        try {
            val rows = TreeMap<Int, AdSlotHolder>()
            val ads = AdMetricsReporter(app, false, PageViewSessionInfo(), { rows }, { rows[3] = it })
            ads.fetchAd(woodworking, null, 360, 640, 2, 2, false, null, { emptyList() }, { null })
            awaitMain { rows.isNotEmpty() }
            ads.destroy()
            assertEquals("no-ad", rows[3]!!.ad.ad_type)
        } finally {
            AppSettings.config().dfpMinAppVersionNative = "4.0.0"
        }
    }

    @Test
    fun signedInUsersAdQueriesCarryTheirIdentityEnvelope() {
        val gardening = Section("flipboard/topic%2Fgardening", "topic", "Gardening")
        // The user's consent is known (a screen asked for it, as home does; none of the privacy
        // campaigns applies here), so the ads may use personal data.
        ConsentManager.tryRetrieveConsentStatus(
            Robolectric.buildActivity(ReturningUser.LoginHost::class.java).setup().get())
        awaitMain { !ConsentManager.isConsentStatusRetrieved() }
        // Signed out: no envelope goes with the query.
        scrollTo(gardening, 2, 2)
        assertEquals(null, DevServer.state.adQueries.last()["eids"])

        // A user with an email: the envelope SDK turns the email's hashes into an envelope, and
        // the next query carries it (never the email).
        FlipboardManager.instance.currentUser.accounts["flipboard"] =
            Account("flipboard", "1001", "Tessa Vale", "tessa", null, " Tessa@Mail.example ")
        scrollTo(gardening, 8, 4)
        val eids = DevServer.state.adQueries.last()["eids"]!!.single()
        val sha256 = java.security.MessageDigest.getInstance("SHA-256")
            .digest("tessa@mail.example".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals("env-4-${sha256.take(16)}", eids)
    }
}
