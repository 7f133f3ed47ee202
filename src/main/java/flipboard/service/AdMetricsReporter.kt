package flipboard.service

import ads.DfpAdLoader
import ads.PageViewSessionInfo
import ads.reporting.BrandSafetyTargetingKeys
import app.ads.AdSlotConfig
import app.consent.ConsentManager
import app.selmemex.SelmeMexHelper
import android.content.Context
import android.graphics.Point
import android.view.View
import flipboard.abtest.AbTestCache
import flipboard.activities.isAdPersonalizationAllowed
import flipboard.json.JsonParser
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FlintObject
import flipboard.util.Logger
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.SortedMap
import java.util.TreeMap
import kotlinx.coroutines.runBlocking

/**
 * The ads of the feeds (the code also names it AdManager and FLAdManager, and its slot holder
 * AdHolder). One instance serves one feed: it asks the app's ad server (Flint, [FlintApi]) for the
 * next ad when the feed scrolls, hands each answer to the feed to place ([tryToPlaceAd]), and
 * keeps where the ads went. Its companion reports what happens to an ad (impressions, views,
 * clicks) to the ad server and to the ad's own tracking URLs.
 *
 * [placedAds] gives the feed's ad rows by adapter index.
 */
class AdMetricsReporter(
    private val activity: Context? = null,
    val isTablet: Boolean = false,
    private val pageViewSessionInfo: PageViewSessionInfo = PageViewSessionInfo(),
    private val placedAds: () -> SortedMap<Int, AdSlotHolder> = { TreeMap() },
    private val tryToPlaceAd: (AdSlotHolder) -> Unit = {},
    /** The item the ads are shown with, for a reporter of one item's ads outside a feed ([create]). */
    val feedItem: flipboard.model.FeedItem? = null,
    /**
     * Whether the ads may use personal data (when not, queries carry no identity envelope); null:
     * as the user's consent says at each query ([FlipboardManager.isAdPersonalizationAllowed]).
     */
    private val isAdPersonalizationAllowed: Boolean? = null,
) {

    /** An ad taken for a slot of a feed, with the view it shows in once one is made. */
    class AdSlotHolder(val ad: Ad) {
        /**
         * The ad's own view, once one is made for it before it is placed (a won banner, an MRAID
         * ad's loaded creative); null for ads the feed draws from their item. (The code also names
         * it adView and mraidView.)
         */
        var view: View? = null

        /** The part of the ad that floats over the feed while its row scrolls by, when it has one. */
        var floater: flipboard.gui.CollapsibleFloater<out View>? = null
        /** A full page ad's picture to show, the one that fits the page best. */
        var asset: Ad.Asset? = null

        /** What the ad must not be shown beside, once its brand safety service answered. */
        var brandSafetyKeys: BrandSafetyKeys? = null

        constructor(ad: Ad, asset: Ad.Asset?) : this(ad) {
            this.asset = asset
        }
    }

    /** What happened to an ad, as its metric is reported. */
    enum class MetricType(val eventName: String) {
        IMPRESSION("impression"),
        /** A placed "no-ad" answer scrolled past: the slot was seen empty. */
        SKIPPED("skipped"),
        VIEWED("viewed"),
        CLICK("click"),
    }

    private var pageIndex = 0
    private var lastPlacedIndex = -1
    private var pendingQuery: Disposable? = null
    private var destroyed = false
    private val countedAds = HashSet<AdSlotHolder>()

    /** Whether a query is on its way to the ad server. */
    val isFetching: Boolean get() = pendingQuery != null

    /**
     * Asks the ad server for the feed's next ad, unless a query is already on its way. The answer
     * (an ad, or a "no-ad" answer that still takes its slot) goes to [tryToPlaceAd] on the main
     * thread; an answer without ads leaves the feed as it is.
     *
     * [lastVisibleIndex] and [insertedItemCount] say how far the reader is: the items seen since
     * the last ad go with the query as pages since the last ad. [paddingHorizontal] and
     * [usrPlacedAdsTopPadding] are the ad slot's width and height in dp (the feed's, as the feed
     * passes them).
     */
    fun fetchAd(
        section: Section,
        whiteListImpl: String?,
        paddingHorizontal: Int,
        usrPlacedAdsTopPadding: Int,
        lastVisibleIndex: Int,
        insertedItemCount: Int,
        isTablet: Boolean,
        floatingViewCoordinator: Any?,
        neighboringItemIds: () -> List<String>,
        brandSafetyKeysProvider: () -> Any?,
    ) {
        if (destroyed || pendingQuery != null) return
        val feedId = section.remoteId
        val index = pageIndex
        log.d("[${section.title}] ad query $index (last visible $lastVisibleIndex, $insertedItemCount items since the last ad)")
        pendingQuery = Observable.fromCallable { identityEnvelope().orEmpty() }
            .subscribeOn(Schedulers.io())
            .flatMap { envelope -> query(feedId, index, insertedItemCount, envelope.ifEmpty { null }) }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { answer ->
                pageIndex = index + 1
                val ads = answer.ads.orEmpty()
                if (ads.isEmpty()) {
                    log.d("[${section.title}] no ad for query $index")
                }
                ads.forEach { ad -> ad.sectionId = feedId }
                // The answer's ads are tried in order: an ad network's ad is loaded through its
                // SDK, the ad server's own is placed as it came (DfpAdLoader).
                if (ads.isEmpty() || destroyed) Observable.empty<AdSlotHolder>()
                else DfpAdLoader.loadAdsSequentially(ads, paddingHorizontal, usrPlacedAdsTopPadding, false, isVastEnabled,
                    true, AdSlotConfig(), neighboringItemIds(), section, index, brandSafetyKeysProvider() as? BrandSafetyTargetingKeys)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { pendingQuery = null }
            .subscribe({ holder ->
                if (!destroyed) placeWhenReady(holder)
            }, { error ->
                log.warn("[${section.title}] ad query $index failed: $error")
            })
    }

    /**
     * Hands [holder] to the feed; an MRAID ad only once its creative has loaded in the view made
     * for it (kept as the holder's view, which the feed shows), as the flipped pages do.
     */
    private fun placeWhenReady(holder: AdSlotHolder) {
        val item = holder.ad.item
        if (item?.isMraidAd != true || activity == null) {
            tryToPlaceAd(holder)
            return
        }
        val mraidView = flipboard.gui.MraidAdItemView(activity, null)
        var placed = false
        mraidView.onMraidViewLoaded = {
            if (!placed && !destroyed) {
                placed = true
                tryToPlaceAd(holder)
            }
        }
        mraidView.setAd(item)
        holder.view = mraidView
    }

    /**
     * The signed-in user's identity envelope, which ad queries carry instead of any personal id;
     * null when there is none (signed out, no email, turned off, personal data not allowed, or the
     * SDK failed).
     */
    private fun identityEnvelope(): String? = if (!(isAdPersonalizationAllowed ?: FlipboardManager.instance.isAdPersonalizationAllowed)) null else try {
        runBlocking { SelmeMexHelper.getEnvelopeId() }
    } catch (e: Exception) {
        log.warn("no identity envelope: $e")
        null
    }

    private fun query(feedId: String?, index: Int, itemsSinceLastAd: Int, envelope: String?) =
        flint.postQuery(
            sectionId = feedId,
            pageIndex = index,
            adOverride = FlintOverrides.adOverride,
            orderOverride = FlintOverrides.orderOverride,
            impressionValue = pageViewSessionInfo.lastImpressionValue,
            impressionEvent = pageViewSessionInfo.lastImpressionEvent,
            impressionTimestamp = pageViewSessionInfo.lastImpressionTimestamp,
            pagesSinceLastAd = itemsSinceLastAd,
            connectionType = null,
            rootTopic = null,
            refresh = index == 0,
            autoPlayVideo = null,
            abTests = AbTestCache.getExperiments().takeIf { it.isNotEmpty() },
            isNgl = true,
            ccpaStrings = ConsentManager.getCcpaConsentString(),
            usNatStrings = ConsentManager.getUsNatConsentString(),
            adFormats = null,
            gdprStrings = ConsentManager.getGdprConsentString(),
            customParams = null,
            lat = null,
            lon = null,
            eids = envelope,
        )

    /** The feed has placed [adHolder]: its row is now the last placed ad. */
    fun onAdPlaced(adHolder: AdSlotHolder, section: Section, floatingViewCoordinator: Any?) {
        placedAds().entries.firstOrNull { it.value === adHolder }?.let { lastPlacedIndex = it.key }
        log.d("[${section.title}] ad ${adHolder.ad.ad_type} placed at $lastPlacedIndex")
    }

    /**
     * How many items must follow the previous ad in [sectionId]'s feed before the next one goes
     * in: how far ahead of the reader the server has ads prepared in vertical feeds.
     */
    @Suppress("UNUSED_PARAMETER")
    fun adInsertionOffset(sectionId: String?): Int = AppSettings.getInstance().adPrepNGL

    /** The feed put an ad in its list (its row is known once [onAdPlaced] is told). */
    fun onAdInserted() {
        log.d("ad inserted after row $lastPlacedIndex")
    }

    /** The rows of placed ads with a floater that scrolled above [firstVisibleIndex]: their floaters go. */
    fun getFloatingIndices(firstVisibleIndex: Int): Set<Int> =
        placedAds().filter { (index, holder) -> index < firstVisibleIndex && holder.floater != null }.keys

    /**
     * Lets go of the ads placed after [lastVisibleIndex] that the reader has not reached (their
     * rows are to be taken out), and drops a query on its way. Returns those rows.
     */
    fun release(lastVisibleIndex: Int): Set<Int> {
        pendingQuery?.dispose()
        pendingQuery = null
        val unseen = placedAds().filter { (index, holder) -> index > lastVisibleIndex && holder !in countedAds }
        if (unseen.isNotEmpty() && lastPlacedIndex in unseen.keys) {
            lastPlacedIndex = placedAds().keys.filter { it <= lastVisibleIndex }.maxOrNull() ?: -1
        }
        return unseen.keys.toSortedSet()
    }

    /** The feed starts over (reloaded): ads are asked for from its first page again. */
    fun reset() {
        pendingQuery?.dispose()
        pendingQuery = null
        pageIndex = 0
        lastPlacedIndex = -1
        countedAds.clear()
    }

    /** When the reader last dismissed a persistent video ad (ms since 1970), 0 before any. */
    var persistentAdDismissedAt: Long = 0L
        private set

    /**
     * The reader dismissed the persistent video ad: the time is kept, so another waits for the
     * frequency cap ([AppSettings.showPersistentVideoTimeoutSeconds]).
     */
    fun dismissAd() {
        persistentAdDismissedAt = System.currentTimeMillis()
        log.d("persistent video ad dismissed")
    }

    /** Whether each progress point of [ad]'s video (start, the three quarters, the end) was reported: none yet. */
    @Suppress("UNUSED_PARAMETER")
    fun createFiredQuartileMetrics(ad: Ad): BooleanArray = BooleanArray(5)

    /** Adapter index of the last ad placed, or -1 before the first. */
    fun lastPlacedAdIndex(): Int = lastPlacedIndex

    /**
     * The placed ads whose rows lie after [from] (or at it, when [includeFrom]) up to [to], by
     * index. With [onlyNew], an ad already returned once is left out, so each ad is counted once.
     */
    fun getAdsInRange(from: Int, includeFrom: Boolean, to: Int, onlyNew: Boolean): SortedMap<Int, AdSlotHolder> {
        val result = TreeMap<Int, AdSlotHolder>()
        placedAds().forEach { (index, holder) ->
            val inRange = (if (includeFrom) index >= from else index > from) && index <= to
            if (inRange && (!onlyNew || countedAds.add(holder))) {
                result[index] = holder
            }
        }
        return result
    }

    /**
     * Reports that [ad] was shown ([MetricType.IMPRESSION]) or that its "no-ad" slot was scrolled
     * past ([MetricType.SKIPPED]): the ad server gets the metric, [urls] are fired, and the next
     * query says which impression came last. An ad's impression is reported once.
     */
    fun trackImpression(ad: Ad, urls: List<String>?, type: MetricType) {
        if (type == MetricType.IMPRESSION) {
            if (ad.impressionLogged) return
            ad.impressionLogged = true
        }
        pageViewSessionInfo.lastImpressionValue = ad.impressionValue
        pageViewSessionInfo.lastImpressionEvent = type.eventName
        pageViewSessionInfo.lastImpressionTimestamp = System.currentTimeMillis()
        reportMetric(ad.impressionValue, 0, null, null)
        fireUrls(urls)
        adEvents.emit(ad)
    }

    /**
     * As [trackImpression], for an ad shown in [view] with an Open Measurement [session]: the
     * session is shown when the impression is reported.
     */
    fun trackImpression(ad: Ad, urls: List<String>?, type: MetricType, session: app.ads.BaseAdController?, view: View?) {
        val first = type != MetricType.IMPRESSION || !ad.impressionLogged
        trackImpression(ad, urls, type)
        if (first && type == MetricType.IMPRESSION) {
            log.d("impression of ${ad.ad_type} ad in ${view?.javaClass?.simpleName}")
            session?.show()
        }
    }

    // The ads of a flipped section's pages ([createForSection]): native ads go among the pages,
    // full page ads ([Ad.isNative] false) get a page of their own.

    /** The section whose pages get the ads, for a reporter made by [createForSection]. */
    private var pagedSectionId: String? = null

    /** The size of a page, in pixels, to pick a full page ad's picture. */
    private var pageSize: () -> Point = { Point(0, 0) }

    /** The full page ad waiting for its page. */
    private var fullPageAd: AdSlotHolder? = null

    /** A full page ad is being checked for brand safety before it is placed. */
    private var loadingFullPageAd = false

    /** The ads whose page the reader reached. */
    private val landedAds = HashSet<Ad>()

    /** Ads are wanted but the user's consent is not known yet (they are asked for once it is). */
    var waitingForConsent: Boolean = false

    /** The page of the last ad the reader reached, -1 before the first. */
    var lastAdIndex: Int = -1
        private set

    /** The furthest page the reader reached. */
    var lastSeenPageIndex: Int = 0
        private set

    /**
     * Asks the ad server for the section's next ad, unless a query is on its way. A full page ad
     * is kept for [getFullPageAd]; the native ads are tried in order as in [fetchAd] (an ad
     * network's through its SDK), the first that loads goes to the feed on the main thread.
     * [groups]: the section's pages so far (the pages since the last ad go with the query).
     */
    fun fetchAds(groups: List<Group>) {
        val sectionId = pagedSectionId ?: return
        if (destroyed || pendingQuery != null) return
        val index = pageIndex
        val pagesSinceLastAd = (groups.size - 1 - lastAdIndex).coerceAtLeast(0)
        log.d("[$sectionId] page ad query $index ($pagesSinceLastAd pages since the last ad)")
        pendingQuery = Observable.fromCallable { identityEnvelope().orEmpty() }
            .subscribeOn(Schedulers.io())
            .flatMap { envelope -> query(sectionId, index, pagesSinceLastAd, envelope.ifEmpty { null }) }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { answer ->
                pageIndex = index + 1
                val (natives, fullPage) = answer.ads.orEmpty().filter { it.ad_type != "no-ad" && !destroyed }
                    .onEach { it.sectionId = sectionId }.partition { it.isNative }
                val size = pageSize()
                fullPage.forEach { ad -> tryToPlaceAd(AdSlotHolder(ad, ad.getBestAssetToDisplay(size.x, size.y, false)).also { fullPageAd = it }) }
                val density = FlipboardManager.instance.resources.displayMetrics.density
                if (natives.isEmpty()) Observable.empty<AdSlotHolder>()
                else DfpAdLoader.loadAdsSequentially(natives, (size.x / density).toInt(), (size.y / density).toInt(), false, isVastEnabled,
                    true, AdSlotConfig(), emptyList(), null, index)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { pendingQuery = null }
            .subscribe({ holder ->
                if (!destroyed && holder.ad.ad_type != "no-ad") tryToPlaceAd(holder)
            }, { error ->
                log.warn("[$sectionId] page ad query $index failed: $error")
            })
    }

    /** A full page ad is waiting and none is being checked. */
    fun canPlaceFullPageAd(): Boolean = !destroyed && fullPageAd != null && !loadingFullPageAd

    /**
     * Hands out the waiting full page ad (once), its page set: at least [Ad.min_pages_before_shown]
     * pages after [currentPage] (1 at least), and at least [Ad.min_items_before_shown] pages after
     * the last ad. One with brand safety keys counts as being checked until [setLoadingFullPageAd].
     */
    fun getFullPageAd(currentPage: Int, groups: List<Group>): AdSlotHolder? {
        val holder = fullPageAd ?: return null
        fullPageAd = null
        val ad = holder.ad
        ad.page = maxOf(currentPage + ad.min_pages_before_shown.coerceAtLeast(1), lastAdIndex + ad.min_items_before_shown + 1)
        if (holder.brandSafetyKeys != null) {
            loadingFullPageAd = true
        }
        log.d("full page ad for page ${ad.page} of ${groups.size}")
        return holder
    }

    /** The full page ad of [adHolder] got its page. */
    fun onFullPageAdPlaced(adHolder: AdSlotHolder) {
        log.d("full page ad ${adHolder.ad.ad_id} placed on page ${adHolder.ad.page}")
    }

    fun setLoadingFullPageAd(loading: Boolean) {
        loadingFullPageAd = loading
    }

    /** [adHolder]'s ad could not be placed: it is dropped and the next one asked for. */
    fun discardAd(adHolder: AdSlotHolder, currentPage: Int, groups: List<Group>) {
        log.d("ad ${adHolder.ad.ad_id} dropped at page $currentPage")
        if (fullPageAd === adHolder) fullPageAd = null
        fetchAds(groups)
    }

    /**
     * The reader reached page [position], which shows [ad] (null: none). The first time an ad's
     * page is reached, its impression is reported, [onAdShown] hears it and the next ad is asked for.
     */
    fun onPageLanded(position: Int, ad: Ad?, activity: Context, groups: List<Group>, onAdShown: (Ad?) -> Unit) {
        lastSeenPageIndex = maxOf(lastSeenPageIndex, position)
        if (ad != null && landedAds.add(ad)) {
            lastAdIndex = position
            trackImpression(ad, ad.impression_tracking_urls, MetricType.IMPRESSION)
            onAdShown(ad)
            fetchAds(groups)
        }
    }

    /** Stops asking for ads; a query on its way is dropped. */
    fun destroy() {
        destroyed = true
        pendingQuery?.dispose()
        pendingQuery = null
    }

    companion object {
        @JvmField
        val logger: Logger = Logger.create("ads")

        @JvmStatic
        val log: Logger get() = logger

        /** Video ads may start playing by themselves: video ads are on and the network lets videos load ahead. */
        @JvmStatic
        fun isAutoplayEnabled(): Boolean = isVastEnabled && ads.VideoSources.canPrefetch()

        /** Video ads (VAST) may be shown, as the server's settings say. */
        @JvmStatic
        val isVastEnabled: Boolean get() = AppSettings.getInstance().enableVastAds

        /** Video ads from the ad network (GAM) may be shown, as the server's settings say. */
        @JvmStatic
        val isDfpVideoEnabled: Boolean get() = AppSettings.getInstance().enableDfpVideoAds

        /** Every ad whose impression is reported, in the order they are. */
        @JvmField
        val adEvents: rxutil.SignalSubject<Ad> = rxutil.SignalSubject()

        private var flintClient: Pair<String, FlintApi>? = null

        /**
         * A reporter for the ads of the flipped pages of the section [sectionId]: [pageSize] gives
         * the size of a page, [onAdReceived] gets each ad to place.
         */
        @JvmStatic
        fun createForSection(sectionId: String, pageSize: () -> Point, onAdReceived: (AdSlotHolder?) -> Unit): AdMetricsReporter =
            AdMetricsReporter(tryToPlaceAd = onAdReceived).also {
                it.pagedSectionId = sectionId
                it.pageSize = pageSize
            }

        /**
         * A reporter for the ads shown with [feedItem] on its own page (the article view's banner),
         * outside any feed; [isAdPersonalizationAllowed] as the user's consent says.
         */
        @JvmStatic
        fun create(feedItem: flipboard.model.FeedItem, isAdPersonalizationAllowed: Boolean): AdMetricsReporter =
            AdMetricsReporter(feedItem = feedItem, isAdPersonalizationAllowed = isAdPersonalizationAllowed)

        /** The ad server's API at its current address ([FlintOverrides.activeBaseUrl]). */
        @JvmStatic
        val flint: FlintApi
            @Synchronized get() {
                val baseUrl = FlintOverrides.activeBaseUrl.let { if (it.endsWith("/")) it else "$it/" }
                flintClient?.let { (url, api) -> if (url == baseUrl) return api }
                val api = Retrofit.Builder()
                    .addCallAdapterFactory(ke.h_2.d())
                    .client(FlipboardManager.instance.getNetworkService().getClient())
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(JsonParser.gson()))
                    .build()
                    .create(FlintApi::class.java)
                flintClient = baseUrl to api
                return api
            }

        /**
         * Sends one metric of an ad to the ad server: [metric] is the value the server gave the ad
         * for that event, [durationMillis] how long it lasted (0 for an event without one).
         */
        @JvmStatic
        fun reportMetric(metric: String?, durationMillis: Long, numUniquesDisplayed: Int?, numEngagements: Int?) {
            postMetric(metric, durationMillis, numUniquesDisplayed, numEngagements, null)
        }

        private fun postMetric(metric: String?, durationMillis: Long, numUniquesDisplayed: Int?, numEngagements: Int?, expandMode: Int?) {
            if (metric.isNullOrEmpty()) return
            flint.postMetric(
                metric, durationMillis, System.currentTimeMillis(), numUniquesDisplayed, numEngagements, expandMode,
                AbTestCache.getExperiments().takeIf { it.isNotEmpty() }
            )
                .subscribeOn(Schedulers.io())
                .subscribe({ }, { logger.warn("metric not sent: $it") })
        }

        /**
         * Reports that [ad] was shown in [view] ([MetricType.IMPRESSION], once per ad) or another
         * event of [type]: the ad server gets [metric], the ad's tracking [urls] are fired, and an
         * impression goes to [adEvents].
         */
        @JvmStatic
        fun reportMetric(metric: String?, type: MetricType, urls: List<String>?, ad: Ad?, view: View?) {
            if (type == MetricType.IMPRESSION && ad != null) {
                if (ad.impressionLogged) return
                ad.impressionLogged = true
            }
            logger.d("${type.eventName} of ${ad?.ad_type} ad in ${view?.javaClass?.simpleName}")
            reportMetric(metric, 0, null, null)
            fireUrls(urls)
            if (type == MetricType.IMPRESSION && ad != null) adEvents.emit(ad)
        }

        /**
         * Sends a playback metric of [ad] (loops played, time watched...) with its [value]: with
         * [isEngagement], as one engagement; [isExpanded] says whether the ad played expanded (full
         * screen) when known. [fromBriefing]: the event happened in the briefing view.
         */
        @JvmStatic
        fun reportMetric(metric: String?, value: Long, ad: Ad?, isEngagement: Boolean, isExpanded: Boolean?, fromBriefing: Boolean) {
            if (metric.isNullOrEmpty()) return
            logger.d("playback metric for ${ad?.ad_type} ad: $metric = $value${if (fromBriefing) " (briefing)" else ""}")
            postMetric(metric, value, null, if (isEngagement) 1 else null, isExpanded?.let { if (it) 1 else 0 })
        }

        /**
         * Reports how long an ad was in view: [metric] is the ad's "viewed" value, sent with
         * [timeSpentMillis], the items shown with it and its engagements (impressions counted while
         * it was in view). [fromBriefing]: it was seen in the briefing view.
         */
        @JvmStatic
        fun reportViewed(metric: String?, timeSpentMillis: Long, numUniquesDisplayed: Int?, numEngagements: Int?, fromBriefing: Boolean) {
            if (metric.isNullOrEmpty()) return
            logger.d("viewed for ${timeSpentMillis}ms${if (fromBriefing) " (briefing)" else ""}")
            reportMetric(metric, timeSpentMillis, numUniquesDisplayed, numEngagements)
        }

        /**
         * A tap on an ad's content: its click tracking [urls] are called, and a custom format ad of
         * the ad network records the click on its asset [assetName].
         */
        @JvmStatic
        fun trackClick(urls: List<String>?, ad: Ad?, customFormatAd: com.google.android.gms.ads.nativead.NativeCustomFormatAd?, assetName: String) {
            trackClicks(urls, ad)
            customFormatAd?.performClick(assetName)
        }

        /**
         * Opens an ad's click-through [url]: an ad's page opens in the item view (marked as coming
         * from [ad] in [section]); a URL without an ad opens in the browser.
         */
        @JvmStatic
        fun openClickThrough(activity: android.app.Activity?, section: Section?, ad: Ad?, url: String?) {
            if (activity == null || url.isNullOrEmpty()) return
            logger.d("click-through of ${ad?.ad_type} ad: $url")
            if (ad != null) {
                ads.ActivityNavigator.openAdDetail(activity, url, ad, section)
            } else {
                try {
                    activity.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)))
                } catch (e: android.content.ActivityNotFoundException) {
                    logger.warn("no app opens $url: $e")
                }
            }
        }

        /**
         * Sends one event [metric] of [ad] to the ad server: with [isEngagement], as one engagement
         * (like, comment, expand...). [fromBriefing]: the event happened in the briefing view.
         */
        @JvmStatic
        fun trackMetric(metric: String?, ad: Ad?, isEngagement: Boolean, fromBriefing: Boolean) {
            if (metric.isNullOrEmpty()) return
            logger.d("metric for ${ad?.ad_type} ad: $metric${if (fromBriefing) " (briefing)" else ""}")
            reportMetric(metric, 0, null, if (isEngagement) 1 else null)
        }

        /** A tap on [ad]'s content: its click tracking [urls] are each called once. */
        @JvmStatic
        fun trackClicks(urls: List<String>?, ad: Ad?) {
            logger.d("click on ${ad?.ad_type} ad")
            fireUrls(urls)
        }

        /** Calls each of an ad's tracking [urls] (impression, click, quartile, ...) once. */
        @JvmStatic
        fun fireUrls(urls: List<String>?) {
            if (urls.isNullOrEmpty()) return
            val client = FlipboardManager.instance.getNetworkService().getClient()
            Schedulers.io().scheduleDirect {
                urls.forEach { url ->
                    try {
                        client.newCall(Request.Builder().url(url).build()).execute().close()
                    } catch (e: Exception) {
                        logger.warn("tracking URL failed: $url: $e")
                    }
                }
            }
        }
    }
}
