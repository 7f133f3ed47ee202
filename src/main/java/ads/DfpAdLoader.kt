/*
 * Requests ads from Google Ad Manager and turns each response into an AdSlotHolder whose ad item
 * the feed can render, delivered as an Observable. The list-based and redirect entry points go
 * through createAdObservable and AdRequestHandler. The native unified request and the plain banner
 * build the SDK request directly. In those direct paths, one serialized Subject is shared by every
 * format handler registered for the request; the handler that gets the response calls onNext and
 * then onComplete, while the failure listener calls onError or serves the Flint ad instead. Each
 * direct path ends in a configured timeout, and only TimeoutException is reported as non-fatal.
 */
package ads

import Mb.Subject
import Mb.c_2
import util.RxUtils
import rx.EmptyConsumer
import app.ads.AdSlotConfig
import app.consent.ConsentManager
import ads.reporting.AdTrackingHelper
import ads.reporting.BrandSafetyTargetingKeys
import templates.BannerTemplate
import templates.CustomTemplate
import templates.FsaTemplate
import templates.NativeTemplate
import dfp.CollectionAdData as PromotedCollectionTemplate
import dfp.PostAdData as PromotedContentTemplate
import dfp.SectionAdData as PromotedStoryboardTemplate
import ads.AdLoader2 as AdRequestHandler
import ads.GroupAdHandler as PromotedCollectionLoadedConsumer
import ads.CollectionErrorHandler as PromotedCollectionErrorConsumer
import ads.PostAdHandler as PromotedContentLoadedConsumer
import ads.PostErrorHandler as PromotedContentErrorConsumer
import ads.SectionAdHandler as PromotedStoryboardLoadedConsumer
import ads.SectionErrorHandler as PromotedStoryboardErrorConsumer
import android.content.Context
import android.util.Log
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.formats.AdManagerAdViewOptions
import com.google.android.gms.ads.formats.OnAdManagerAdViewLoadedListener
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.model.Ad
import flipboard.model.DfpAdSize
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AdMetricsReporter
import flipboard.service.AdMetricsReporter.AdSlotHolder
import flipboard.service.AdUnitOverrides
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.loadPromotedItems
import flipboard.util.Logger
import flipboard.gui.section.item.AdItemView
import pb.Observable
import sb.Consumer
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * The object declares no properties; per-request state travels in parameters, in the AdSlotHolder
 * and in a Subject created for each call.
 */
object DfpAdLoader {
    /**
     * Formats a size as width x height for the native request's debug log, e.g. DfpAdSize(300,
     * 250) gives "300x250".
     */
    private fun formatNativeSizeLabel(dfpSize: DfpAdSize): CharSequence =
        dfpSize.width.toString() + "x" + dfpSize.height

    /**
     * Same format as formatNativeSizeLabel, used by the banner path's log line; DfpAdSize(1, 1)
     * gives "1x1".
     */
    private fun formatBannerSizeLabel(dfpSize: DfpAdSize): CharSequence =
        dfpSize.width.toString() + "x" + dfpSize.height

    /**
     * Loads one banner through an AdManagerAdView instead of an AdLoader; loadDfpNativeAd also
     * ends up here when its native version gate fails. Precondition: adHolder.ad.item must be
     * non-null, because the unit ID is read from it with !!. The returned stream errors on a load
     * failure, when RxUtils.hasItems(sizes) is false, or when the configured timeout passes with
     * nothing emitted.
     */
    @JvmStatic
    fun loadDfpMraidBanner(
        adHolder: AdSlotHolder, section: Section?, fromBriefing: Boolean,
        neighboringUrls: List<String>, sizes: List<DfpAdSize>?,
        targetingKeyValues: Map<String, Any>?
    ): Observable<AdSlotHolder> {
        ItemListUtils.trace("NativeAdHelper:handleDfpMraidAd")
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            // Tag rule used by every log call in this object: the main logger writes under the
            // bare tag, and any other logger writes under the tag followed by ": " and its name.
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "[ Loading DFP banner ad... ]"
            )
        }
        // A non-null global override is written onto the ad item itself, so the new unit ID stays
        // on the Ad after this call and is the one logged and used below.
        val unitIdOverride: String? = AdUnitOverrides.unitIdOverride
        if (unitIdOverride != null) {
            adHolder.ad.item!!.dfp_unit_id = unitIdOverride
        }
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP request info: Unit ID: " + adHolder.ad.item!!.dfp_unit_id + ", Banner ad sizes: " + sizes?.joinToString(
                    transform = ::formatBannerSizeLabel
                )
            )
        }
        // Serialized so that SDK callbacks arriving on different threads can signal the subject
        // without racing each other; the same subject is returned below, wrapped in a timeout.
        val adObservable: Subject<AdSlotHolder> =
            c_2.V0<AdSlotHolder>().toSerialized()
        // Without usable sizes no view is created and the subject errors at once; the same
        // exception also goes to CrashReporter as a non-fatal.
        if (RxUtils.hasItems(sizes)) {
            val adView = AdManagerAdView(FlipboardManager.instance.appContext)
            val unitId = adHolder.ad.item!!.dfp_unit_id
            // A null unit ID leaves the view's unit ID unset instead of assigning null.
            if (unitId != null) {
                adView.adUnitId = unitId
            }
            if (sizes != null) {
                // Each DfpAdSize maps one-to-one to an SDK AdSize in list order, e.g. [300x250,
                // 1x1] becomes two AdSize values.
                adView.setAdSizes(*sizes.map { AdSize(it.width, it.height) }.toTypedArray<AdSize>())
            }

            // Captured before loadAd so that the failure callback can add the elapsed milliseconds
            // to the ad's loadingTime.
            val loadingStart = System.currentTimeMillis()
            adView.adListener = object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    val errorCode = adError.code
                    val log = AdMetricsReporter.logger
                    if (log.isEnabled) {
                        Log.d(
                            if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                            "DFP banner ad failed to load ($errorCode)"
                        )
                    }
                    // Added, not assigned, so the time accumulates on the Ad across every attempt
                    // that shares it.
                    adHolder.ad.loadingTime += System.currentTimeMillis() - loadingStart
                    // The error is pushed only while someone is subscribed; with no observer, the
                    // failure shows up only in the log and in loadingTime.
                    if (adObservable.hasObservers()) {
                        adObservable.onError(IOException("DFP Ad failed to load, error code $errorCode"))
                    }
                }

                override fun onAdLoaded() {
                }

                // Opening the ad reports the item's click-tracking URLs together with its flintAd
                // to AdMetricsReporter; nothing is reported when the item is null.
                override fun onAdOpened() {
                    super.onAdOpened()
                    val item = adHolder.ad.item
                    if (item != null) {
                        AdMetricsReporter.trackClicks(item.clickTrackingUrls, item.flintAd)
                    }
                }
            }
            // The banner request carries no content URL, only the neighbouring URLs and the
            // targeting map, both turned into a request by buildAdManagerRequest.
            adView.loadAd(buildAdManagerRequest(null, neighboringUrls, targetingKeyValues))
        } else {
            val e = IllegalStateException("device is not big enough to render any of our supported DFP banner ad size or this version is not supported")
            CrashReporter.logNonFatal(e)
            adObservable.onError(e)
        }

        // The timeout comes from remote config and is in seconds. For example, a value of 10
        // errors the stream with TimeoutException if nothing arrives within 10 s. doOnError logs
        // only that exception type, and every error, logged or not, still passes downstream.
        val dfpMraidAdsTimeoutSeconds = AppSettings.config().dfpMraidAdsTimeoutSeconds
        return adObservable.timeout(
            dfpMraidAdsTimeoutSeconds.toLong(), TimeUnit.SECONDS
        ).doOnError(Consumer { it: Throwable? ->
            if (it is TimeoutException) {
                CrashReporter.logNonFatal(
                    it,
                    "DFP request timed out after " + dfpMraidAdsTimeoutSeconds + " seconds"
                )
            }
        });
    }

    /**
     * Builds an observable that loads the given ad.
     */
    private fun createAdObservable(
        ad: Ad, pageWidthDp: Int, pageHeightDp: Int,
        fromBriefing: Boolean, canPlaceVideoAd: Boolean, isScrolling: Boolean,
        adQueryConfig: AdSlotConfig = AdSlotConfig(),
        neighboringUrls: List<String>,
        section: Section? = null,
        useSectionUnitUId: Boolean = true,
        enableAmazonTam: Boolean = false,
        adPosition: Int = -1,
        flintWinAd: Ad? = null,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null
    ): Observable<AdSlotHolder> {
        // The stream is cold: nothing runs until it is subscribed, which is what lets
        // loadAdsSequentially chain fallback attempts that start only after an error. The single
        // value 0 only seeds the chain.
        val emptyParam = Observable.just(0)
        // The seed is mapped through AdvertisingIdFetcher on the IO scheduler, and the result is
        // flat-mapped by AdRequestHandler, which receives every argument of this method; the
        // request itself and its handling take place there. Defaults: section unit ID use on, TAM
        // off, position -1, no Flint win ad, no brand-safety keys.
        return RxUtils.subscribeOnIo(RxUtils.observeOnIo(emptyParam).map(AdvertisingIdFetcher))
            .flatMap(
                AdRequestHandler(
                    ad,
                    adPosition,
                    flintWinAd,
                    section,
                    pageWidthDp,
                    pageHeightDp,
                    adQueryConfig,
                    fromBriefing,
                    isScrolling,
                    canPlaceVideoAd,
                    brandSafetyTargetingKeys,
                    neighboringUrls,
                    useSectionUnitUId,
                    enableAmazonTam
                )
            )
    }

    /**
     * Wraps a content item so that it is shown as an ad.
     */
    private fun wrapContentItemAsAd(feedItem: FeedItem, adHolder: AdSlotHolder): FeedItem {
        // Mutates the caller's item: the original's caret icon is hidden even though a new wrapper
        // item is returned.
        feedItem.hideCaretIcon = true

        // The wrapper copies the original's id and custom template ad, points refersTo at the
        // original and carries the holder, so the feed shows a "native-ad" card whose content is
        // the original item.
        val item = FeedItem()
        item.type = "native-ad"
        item.refersTo = feedItem
        item.id = feedItem.id
        item.adHolder = adHolder
        item.dfpNativeCustomTemplateAd = feedItem.dfpNativeCustomTemplateAd
        return item
    }

    /**
     * Lists the banner sizes the page can hold, in the fixed order 300x250, 300x600, 360x470, 1x1.
     * Each size needs its AdSlotConfig flag and a supported minimum version, looked up by size
     * key. Example: a 360x640 page with every flag and version enabled gets all four; a 300x640
     * page gets only 1x1, because 300 > 300 fails and 300 >= 360 fails.
     */
    @JvmStatic
    fun getBannerAdSizes(
        pageWidthDp: Int, pageHeightDp: Int, adQueryConfig: AdSlotConfig,
        fromBriefing: Boolean
    ): List<DfpAdSize> {
        val setting = AppSettings.config()
        // Map from a size key such as "300x250" to a minimum app version; fromBriefing alone
        // decides which map is used.
        val appVersions = if (fromBriefing) setting.dfpMinAppVersionBannerBriefing else setting.dfpMinAppVersionBanner

        val sizes: MutableList<DfpAdSize> = ArrayList<DfpAdSize>()
        if (adQueryConfig.enable300x250Ads && pageWidthDp > 300 && pageHeightDp > 250 && AdTrackingHelper.isVersionSupported(
                appVersions["300x250"],
                fromBriefing
            )
        ) {
            sizes.add(DfpAdSize(300, 250))
        }

        // Needs a page taller than 600, so a 360x600 page gets 300x250 but not 300x600.
        if (adQueryConfig.enable300x600Ads && pageWidthDp > 300 && pageHeightDp > 600 && AdTrackingHelper.isVersionSupported(
                appVersions["300x600"],
                fromBriefing
            )
        ) {
            sizes.add(DfpAdSize(300, 600))
        }

        // Bounds are inclusive here, unlike the two sizes above, so a page of exactly 360x470
        // qualifies.
        if (adQueryConfig.enable360x470Ads && pageWidthDp >= 360 && pageHeightDp >= 470 && AdTrackingHelper.isVersionSupported(
                appVersions["360x470"],
                fromBriefing
            )
        ) {
            sizes.add(DfpAdSize(360, 470))
        }

        // The 1x1 size ignores the page dimensions entirely; a 1x1 entry in the sizes given to
        // loadDfpNativeAd is what lets it register the FSA format.
        if (adQueryConfig.enableFullPageAds && AdTrackingHelper.isVersionSupported(
                appVersions["1x1"],
                fromBriefing
            )
        ) {
            sizes.add(DfpAdSize(1, 1))
        }

        return sizes
    }

    /**
     * Tries the ads in order; each one is requested only if the previous one failed.
     */
    @JvmStatic
    fun loadAdsSequentially(
        ads: List<Ad>,
        pageWidthDp: Int, pageHeightDp: Int,
        fromBriefing: Boolean,
        canPlaceVideoAd: Boolean,
        isScrolling: Boolean,
        adQueryConfig: AdSlotConfig,
        neighboringUrls: List<String>,
        section: Section? = null,
        adPosition: Int = -1,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys? = null
    ): Observable<AdSlotHolder> {
        // Read once, so every attempt in the chain uses the same TAM setting.
        val enableAmazonTam = isAmazonTamEnabled(fromBriefing)
        var observable: Observable<AdSlotHolder>? = null
        // For [A, B, C] the result is A, then B on error, then C on error. Each later ad is
        // attached with onErrorResumeNext to everything built so far, and because each attempt is
        // cold, B's request starts only after A has errored.
        for ((currentIndex, currentAd) in ads.withIndex()) {
            // Index 0 starts the chain; the two branches differ only in that the first one has no
            // earlier observable to attach to.
            val shouldLoad = currentIndex == 0
            if (shouldLoad) {
                observable = createAdObservable(
                    currentAd,
                    pageWidthDp,
                    pageHeightDp,
                    fromBriefing,
                    canPlaceVideoAd,
                    isScrolling,
                    adQueryConfig,
                    neighboringUrls,
                    section,
                    enableAmazonTam = enableAmazonTam,
                    adPosition = adPosition,
                    brandSafetyTargetingKeys = brandSafetyTargetingKeys
                )
            } else {
                val nextObservable = createAdObservable(
                    currentAd,
                    pageWidthDp,
                    pageHeightDp,
                    fromBriefing = fromBriefing,
                    canPlaceVideoAd = canPlaceVideoAd,
                    isScrolling = isScrolling,
                    adQueryConfig = adQueryConfig,
                    neighboringUrls = neighboringUrls,
                    section = section,
                    enableAmazonTam = enableAmazonTam,
                    adPosition = adPosition,
                    brandSafetyTargetingKeys = brandSafetyTargetingKeys,
                )
                // The error itself is discarded; only the fact that the previous attempt failed
                // matters.
                observable = observable!!.onErrorResumeNext { _: Throwable -> nextObservable }
            }
        }

        // Precondition: ads must be non-empty, otherwise observable is still null here and the !!
        // throws. When every attempt fails, the first ad is changed to ad_type "no-ad" and emitted
        // as a normal value, so subscribers get an item instead of an error.
        val fallbackToErrorAd = observable!!.onErrorReturn { t: Throwable? ->
            val a = ads.first()
            a.ad_type = "no-ad"
            AdSlotHolder(a)
        }
        return RxUtils.unwrap(fallbackToErrorAd)
    }

    /**
     * Requests the first dfp_redirect ad; the first ad of another sub type is kept as the Flint fallback.
     */
    @JvmStatic
    fun loadFirstAdWithFallback(
        ads: List<Ad>,
        pageWidthDp: Int, pageHeightDp: Int,
        fromBriefing: Boolean,
        canPlaceVideoAd: Boolean,
        isScrolling: Boolean,
        adQueryConfig: AdSlotConfig,
        neighboringUrls: List<String>,
        section: Section?,
        adPosition: Int,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?
    ): Observable<AdSlotHolder> {
        // This is the first ad whose sub_type is not "dfp_redirect", or null when every ad is a
        // redirect.
        val flintAd = ads.find { it.sub_type != "dfp_redirect" }
        // With no redirect ad, a fresh Ad of type "no-ad" is requested instead, and the Flint ad
        // is still attached. Example: [flint A, redirect B, redirect C] requests B with A as the
        // Flint win ad, and C is never used.
        val dfpAd = ads.firstOrNull { it.sub_type == "dfp_redirect" } ?: Ad().apply {
            this.ad_type = "no-ad"
        }

        val enableAmazonTam = isAmazonTamEnabled(fromBriefing)
        // Only one request is made, unlike loadAdsSequentially; the Flint ad reaches
        // AdRequestHandler as flintWinAd.
        val singleAdObservable = createAdObservable(
            dfpAd,
            pageWidthDp = pageWidthDp,
            pageHeightDp = pageHeightDp,
            fromBriefing = fromBriefing,
            canPlaceVideoAd = canPlaceVideoAd,
            isScrolling = isScrolling,
            adQueryConfig = adQueryConfig,
            neighboringUrls = neighboringUrls,
            section = section,
            enableAmazonTam = enableAmazonTam,
            adPosition = adPosition,
            flintWinAd = flintAd,
            brandSafetyTargetingKeys = brandSafetyTargetingKeys
        )
            .onErrorReturn {
                // Fallback for error case
                val a = ads.first()
                // On any error, the first list ad is turned into "no-ad" and emitted; the list
                // must be non-empty here or first() throws.
                a.ad_type = "no-ad"
                AdSlotHolder(a)
            }

        return RxUtils.unwrap(singleAdObservable)
    }

    /**
     * Requests one redirect ad for a given unit ID without an ad list. The synthetic Ad is native
     * with sub_type "dfp_redirect", and the request opts out of section unit IDs and TAM, sends no
     * neighbouring URLs and uses position -1. There is no onErrorReturn, so failures reach the
     * caller as errors.
     */
    fun loadDfpRedirectAd(
        section: Section?, dfpUnitId: String,
        pageWidthDp: Int, pageHeightDp: Int
    ): Observable<AdSlotHolder> {
        val ad = Ad().apply {
            this.ad_type = "native"
            this.sub_type = "dfp_redirect"
            this.item = FeedItem("dfp-redirect").apply {
                this.dfp_unit_id = dfpUnitId
            }
        }

        return createAdObservable(
            ad,
            pageWidthDp = pageWidthDp,
            pageHeightDp = pageHeightDp,
            fromBriefing = false,
            canPlaceVideoAd = true,
            isScrolling = false,
            neighboringUrls = emptyList<String>(),
            section = section,
            useSectionUnitUId = false,
            enableAmazonTam = false,
            adPosition = -1
        )
    }

    /**
     * Unified request: one AdLoader may answer with a native ad, one of several custom formats or
     * a banner, and the matching registered callback fills b or a Flint holder and emits it. Which
     * formats are registered depends on remote minimum versions, enablePromotedContent, a 1x1
     * entry in supportedAdSizes, flintAd, and whether supportedAdSizes is null. Preconditions:
     * b.ad.item and its dfp_unit_id must be non-null after any override, since both are read with
     * !!.
     */
    @JvmStatic
    fun loadDfpNativeAd(
        b: AdSlotHolder,
        section: Section?,
        fromBriefing: Boolean,
        pageWidthDp: Int,
        pageHeightDp: Int,
        neighboringUrls: List<String>,
        supportedAdSizes: List<DfpAdSize>? = null,
        targetingKeyValues: Map<String, Any>? = null,
        enablePromotedContent: Boolean = false,
        flintAd: Ad? = null, canOverrideDfpUnitId: Boolean = true
    ): Observable<AdSlotHolder> {

        val dfpMinAppVersion = if (fromBriefing) {
            AppSettings.config().dfpMinAppVersionNativeBriefing
        } else {
            AppSettings.config().dfpMinAppVersionNative
        }
        if (!AdTrackingHelper.isVersionSupported(dfpMinAppVersion, fromBriefing)) {
            // Our current app version is lower than advertizer's requirement.
            return loadDfpMraidBanner(b, section, fromBriefing, neighboringUrls, supportedAdSizes, targetingKeyValues)
        }

        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "[ Loading DFP ad using native + banner unified request ... ]"
            )
        }
        // One subject is shared by every handler registered below and by the failure listener;
        // whichever signals first ends the stream.
        val adObservable: Subject<AdSlotHolder> =
            c_2.V0<AdSlotHolder>().toSerialized()
        // Passing canOverrideDfpUnitId = false keeps the ad's own unit ID even when a global
        // override is set.
        if (canOverrideDfpUnitId) {
            val unitIdOverride2 = AdUnitOverrides.unitIdOverride
            if (unitIdOverride2 != null) {
                b.ad.item!!.dfp_unit_id = unitIdOverride2
            }
        }
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP request info: Unit ID: " + b.ad.item!!.dfp_unit_id + ", Banner ad sizes: " + supportedAdSizes?.joinToString(
                    transform = ::formatNativeSizeLabel
                )
            )
        }

        val context: Context = FlipboardManager.instance.appContext
        // Read after the override, so the loader targets the overridden unit when there is one.
        val unitId: String = b.ad.item!!.dfp_unit_id!!
        val adLoaderBuilder = AdLoader.Builder(context, unitId).withNativeAdOptions(createNativeAdOptions())

        // The plain native format is always registered; every other format below depends on a
        // condition.
        addNativeAd(adLoaderBuilder, b, adObservable)

        // Each custom format gate uses the briefing or the non-briefing minimum version, chosen by
        // fromBriefing.
        if (AdTrackingHelper.isVersionSupported(
                if (fromBriefing)
                    AppSettings.config().dfpMinAppVersionNativeCustomTemplateBriefing
                else
                    AppSettings.config().dfpMinAppVersionNativeCustomTemplate,
                fromBriefing
            )
        ) {
            addNativeCustomTemplate(adLoaderBuilder, b, adObservable)
        }

        if (AdTrackingHelper.isVersionSupported(
                if (fromBriefing)
                    AppSettings.config().dfpMinAppVersionLegacyVideoCustomTemplateBriefing
                else
                    AppSettings.config().dfpMinAppVersionLegacyVideoCustomTemplate,
                fromBriefing
            )
        ) {
            addHeaderBiddingTemplate(adLoaderBuilder, b, adObservable)
        }

        // This gate always passes false as the briefing flag and does not depend on
        // enablePromotedContent, so the storyboard format is registered whenever its version check
        // passes.
        if (AdTrackingHelper.isVersionSupported(
                AppSettings.config().dfpMinAppVersionPromotedStoryboardCustomTemplate,
                false
            )
        ) {
            addPromotedStoryboardTemplate(adLoaderBuilder, b, adObservable, pageWidthDp, pageHeightDp)
        }

        if (enablePromotedContent) {
            if (AdTrackingHelper.isVersionSupported(
                    AppSettings.config().dfpMinAppVersionPromotedCollectionCustomTemplate,
                    fromBriefing
                )) {
                // Register Promoted Collection ad renderer
                addPromotedCollectionTemplate(adLoaderBuilder, b, adObservable, pageWidthDp, pageHeightDp)
            }
            if (AdTrackingHelper.isVersionSupported(
                    AppSettings.config().dfpMinAppVersionPromotedContentCustomTemplate,
                    fromBriefing
                )) {
                // Register Promoted ad renderer
                addPromotedContentTemplate(adLoaderBuilder, b, adObservable, pageWidthDp, pageHeightDp)
            }
        }

        // The FSA template is only registered when a 1x1 size is requested.
        val minSupportedAppVersionForFsa = AppSettings.config().dfpMinAppVersionFSACustomTemplate
        // Only an exact 1x1 entry counts; the other sizes in the list have no effect on the FSA
        // format.
        val adSize: DfpAdSize? = supportedAdSizes?.find { it.width == 1 && it.height == 1 }
        if (adSize != null) {
            if (AdTrackingHelper.isVersionSupported(minSupportedAppVersionForFsa, fromBriefing)) {
                addFsaTemplate(adLoaderBuilder, b, adObservable)
            }
        }

        // When a Flint ad is given, the win format is registered, and the failure listener below
        // serves the Flint ad instead of failing.
        if (flintAd != null) {
            addFlintWinTemplate(adLoaderBuilder, adObservable, flintAd)
        }

        // A null size list means the banner format is not registered at all.
        if (supportedAdSizes != null) {
            addBannerAd(adLoaderBuilder, supportedAdSizes, b, section, adObservable, fromBriefing)
        }

        val loadingStart = System.currentTimeMillis()
        val unifiedNativeAdCallback = object : AdListener() {
            override fun onAdFailedToLoad(adError: LoadAdError) {
                val errorCode = adError.code
                val log = AdMetricsReporter.logger
                if (log.isEnabled) {
                    Log.d(
                        if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                        "DFP ad request failed to load, error code ($errorCode)"
                    )
                }
                // Accumulates onto loadingTime in the same way as the banner path.
                b.ad.loadingTime += System.currentTimeMillis() - loadingStart
                if (adObservable.hasObservers()) {
                    // When a Flint ad exists, the failure becomes a success: the Flint ad gets a
                    // new AdSlotHolder, its items are linked by attachAdHolderToItems, and it is
                    // emitted and completed, so the subscriber never sees the error.
                    if (flintAd != null) {
                        // fallback to serve underlying Flint Ad
                        if (log.isEnabled) {
                            Log.d(
                                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                                "We serve Flint ad instead"
                            )
                        }
                        val flintAdHolder = AdSlotHolder(flintAd)
                        attachAdHolderToItems(flintAdHolder)
                        // Only the no-fill code sets impressionReason, with the flcpm value
                        // appended as text after "GAM_nofill_"; any other failure serves the Flint
                        // ad with the reason unchanged.
                        if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                            flintAd.impressionReason = "GAM_nofill_" + flintAd.flcpm
                        }

                        adObservable.onNext(flintAdHolder)
                        adObservable.onComplete()
                    } else if (adObservable.hasObservers()) {
                        adObservable.onError(IOException("DFP ad request failed to load, error code ($errorCode)"))
                    }
                }
            }

            override fun onAdImpression() {
            }

            override fun onAdLoaded() {
            }

            // Click tracking here uses the Ad's click_tracking_urls, whereas the banner path reads
            // the item's clickTrackingUrls.
            override fun onAdOpened() {
                val ad = b.ad
                AdMetricsReporter.trackClicks(ad.click_tracking_urls, ad)
            }
        }
        adLoaderBuilder.withAdListener(unifiedNativeAdCallback).build()
        // The request carries the targeting map and the neighbouring URLs but no content URL.
        adLoaderBuilder.build().loadAd(

        buildAdManagerRequest(targetingKeyValues = targetingKeyValues, contentUrl = null, neighboringContentUrls = neighboringUrls))

        // Same timeout and TimeoutException logging as in loadDfpMraidBanner.
        val dfpMraidAdsTimeoutSeconds = AppSettings.config().dfpMraidAdsTimeoutSeconds
        return adObservable.timeout(
            dfpMraidAdsTimeoutSeconds.toLong(), TimeUnit.SECONDS
        ).doOnError(Consumer { it: Throwable? ->
            if (it is TimeoutException) {
                CrashReporter.logNonFatal(
                    it,
                    "DFP request timed out after " + dfpMraidAdsTimeoutSeconds + " seconds"
                )
            }
        });
    }

    /**
     * Prepares an Amazon TAM bid request for the 300x250 slot.
     */
    @JvmStatic
    fun loadAmazonTargeting(): Observable<Map<String, Any>> {
        // Cold: each subscription builds and sends a new bid request. The emitter is handed to
        // AmazonBidCallback, which decides what this stream emits and when.
        return Observable.create<Map<String, Any>> { emitter ->
            val request = DTBAdRequest()
            val usPrivacy = ConsentManager.getCcpaConsentString()
            // The us_privacy custom target is sent only when a CCPA consent string exists.
            if (usPrivacy != null) {
                request.putCustomTarget("us_privacy", usPrivacy)
            }
            // The slot ID differs between tablets and other devices, while the size stays 300x250.
            request.setSizes(
                DTBAdSize(
                    300, 250,
                    if (FlipboardManager.instance.isTablet) "AMAZON_SLOT_UUID_PLACEHOLDER_1" else "AMAZON_SLOT_UUID_PLACEHOLDER_2"
                )
            )
            request.loadAd(AmazonBidCallback(pb.m_2.of(emitter)))
        }
    }

    /**
     * Turns a targeting map into custom targeting: a collection value becomes a list of its
     * elements' toString() forms, and any other value becomes its single toString(). Example:
     * {"pos" to 3, "kw" to listOf("a", "b")} adds pos="3" and kw=["a", "b"]. A null map adds no
     * targeting.
     */
    fun buildAdManagerRequest(
        contentUrl: String?,
        neighboringContentUrls: List<String>?,
        targetingKeyValues: Map<String, Any>?,
    ): AdManagerAdRequest {
        val builder = AdManagerAdRequest.Builder()
        val dfpAdsMap = targetingKeyValues ?: emptyMap()
        for ((key, value) in dfpAdsMap) {
            if (value is Collection<*>) {
                val customValues: MutableList<String> = ArrayList(value.size)
                for (customValue in value) {
                    customValues.add(customValue.toString())
                }
                builder.addCustomTargeting(key, customValues)
            } else {
                builder.addCustomTargeting(key, value.toString())
            }
        }
        // A String stored under "udid" is also sent as the publisher-provided ID and stays in the
        // custom targeting too; a non-String value there is ignored for this.
        val uuid = dfpAdsMap["udid"]
        if (uuid is String) {
            builder.setPublisherProvidedId(uuid)
        }
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP request info: Targeting key/values: " + dfpAdsMap.entries.joinToString(
                    transform = ::formatTargetingEntry
                )
            )
        }
        log.log("[GAM Request] Content URL: $contentUrl")
        // The content URL and the neighbouring URLs are set only when non-null; an empty
        // neighbouring list is still passed on.
        if (contentUrl != null) {
            builder.setContentUrl(contentUrl)
        }
        log.log("[GAM Request] Neighboring content URLs: " + neighboringContentUrls?.joinToString(", "))
        if (neighboringContentUrls != null) {
            builder.setNeighboringContentUrls(neighboringContentUrls)
        }
        val adRequest = builder.build()

        return adRequest
    }

    /**
     * An entry pos=3 prints as "pos=3"; a collection value prints through its own toString.
     */
    private fun formatTargetingEntry(entry: Map.Entry<String, Any>): CharSequence =
        entry.key + "=" + entry.value

    // "_" and blank values count as missing.
    fun sanitize(value: String): String? {
        // Applied to native text assets and to the LineItemID, Filter and Lang texts. For example,
        // "  " and "_" give null, while " Buy " is returned as is, untrimmed.
        return if (value == "_" || value.isBlank()) null else value
    }

    private fun addNativeAd(
        adLoaderBuilder: AdLoader.Builder, adHolder: AdSlotHolder,
        adObservable: Subject<AdSlotHolder>,
    ): AdLoader.Builder {
        // Registers the plain native format; the loaded callback hands the same holder and subject
        // to onNativeAdLoaded.
        return adLoaderBuilder.forNativeAd { unifiedNativeAd ->
            onNativeAdLoaded(adHolder, adObservable, unifiedNativeAd)
        }
    }

    /**
     * Records the mediation adapter name, or an empty string when the response info or the name is
     * null, replaces ad.item with the wrapper from buildNativeAdItem, and then emits.
     * attachAdHolderToItems is not called here, because buildNativeAdItem sets the holder on both
     * items itself.
     */
    private fun onNativeAdLoaded(
        adHolder: AdSlotHolder,
        adObservable: Subject<AdSlotHolder>,
        unifiedNativeAd: NativeAd
    ) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            // Video is reported only when media content exists and says it has video; this affects
            // only the log text.
            val adType = if (unifiedNativeAd.mediaContent?.hasVideoContent() == true) "native video ad" else "native ad"
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP unified request " + adType + " loaded from adapter: " +
                    (unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: "")
            )
        }
        adHolder.ad.setMediationAdapterClassName(unifiedNativeAd.responseInfo?.mediationAdapterClassName ?: "")
        adHolder.ad.item = buildNativeAdItem(unifiedNativeAd, adHolder)
        // Completing right after onNext ends the stream, so the timeout downstream cannot fire
        // afterwards; each handler in this object that emits directly follows this same pair.
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun addBannerAd(
        adLoaderBuilder: AdLoader.Builder,
        supportedAdSizes: List<DfpAdSize>,
        adHolder: AdSlotHolder,
        section: Section?,
        adObservable: Subject<AdSlotHolder>,
        fromBriefing: Boolean
    ): AdLoader.Builder {
        // Every loaded banner view is routed to onBannerAdLoaded with the same holder, section and
        // briefing flag.
        val listener = OnAdManagerAdViewLoadedListener { adView ->
            onBannerAdLoaded(adHolder, adObservable, fromBriefing, section, adView)
        }
        val sizes = supportedAdSizes.map { AdSize(it.width, it.height) }.toTypedArray<AdSize>()
        // Registers the banner format for all given sizes, then sets default
        // AdManagerAdViewOptions; the builder passed in is returned.
        adLoaderBuilder.forAdManagerAdView(listener, *sizes)
        return adLoaderBuilder.withAdManagerAdViewOptions(AdManagerAdViewOptions.Builder().build())
    }

    /**
     * Turns the holder into a standard ad with item type "mraid-adx" and records the size actually
     * served. For example, a 300x250 fill from [300x250, 300x600] stores [300x250], and a view
     * that reports no size stores 0x0. It wraps the SDK view in an AdItemView, stores that on the
     * holder, links the items and emits. Requires ad.item to be non-null.
     */
    private fun onBannerAdLoaded(
        adHolder: AdSlotHolder,
        adObservable: Subject<AdSlotHolder>,
        fromBriefing: Boolean,
        section: Section?,
        adView: AdManagerAdView
    ) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP unified request banner ad loaded"
            )
        }
        adHolder.ad.setMediationAdapterClassName(adView.responseInfo?.mediationAdapterClassName ?: "")
        val ad = adHolder.ad
        ad.ad_type = "standard"
        ad.item!!.type = "mraid-adx"
        adHolder.ad.item!!.dfp_ad_sizes = listOf(
            DfpAdSize(adView.adSize?.width ?: 0, adView.adSize?.height ?: 0)
        )
        val adItemView = AdItemView(FlipboardManager.instance.appContext)
        adItemView.setFromBriefing(fromBriefing)
        adItemView.setPublisherAdView(adView)
        // setItem receives null as its first argument, plus the section passed through from
        // loadDfpNativeAd.
        adItemView.setItem(null, section, adHolder.ad.item!!)
        adHolder.view = adItemView
        attachAdHolderToItems(adHolder)
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    /**
     * Links the holder to its item. A group keeps its item, and each child also gets the holder; a
     * null child list is skipped. A non-group item not flagged as video, MRAID or MRAID-ADX is
     * replaced by a "native-ad" wrapper from wrapContentItemAsAd, so ad.item changes identity. A
     * null item is left untouched.
     */
    fun attachAdHolderToItems(adHolder: AdSlotHolder) {
        val adItem = adHolder.ad.item
        if (adItem != null) {
            adItem.adHolder = adHolder
            if (adItem.isGroup) {
                val ads = adItem.items
                if (ads != null) {
                    for (groupItem in ads) {
                        groupItem.adHolder = adHolder
                    }
                }
            } else if (!adItem.isVideoAd && !adItem.isMraidAd && !adItem.isMraidAdx) {
                adHolder.ad.item = wrapContentItemAsAd(adItem, adHolder)
            }
        }
    }

    private fun addPromotedContentTemplate(
        adLoaderBuilder: AdLoader.Builder,
        adHolder: AdSlotHolder,
        adObservable: Subject<AdSlotHolder>,
        pageWidthDp: Int,
        pageHeightDp: Int
    ): AdLoader.Builder {
        // Registers a custom format by its numeric ID: loads go to onPromotedContentLoaded with
        // the page size, and clicks only log their label. Every other add*Template method has this
        // same shape, with its own format ID and handlers.
        return adLoaderBuilder.forCustomFormatAd("12094409",
            NativeCustomFormatAd.OnCustomFormatAdLoadedListener { nativeCustomTemplateAd ->
                onPromotedContentLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, nativeCustomTemplateAd)
            },
            object : NativeCustomFormatAd.OnCustomClickListener {
                override fun onCustomClick(ad: NativeCustomFormatAd, clickLabel: String) {
                    onPromotedContentClick(ad, clickLabel)
                }
            })
    }

    /**
     * Reads the remote ID, line item, content URL, filter and lang from the template. A null
     * remote ID errors the subject. Otherwise the promoted items are loaded and observed on the
     * main thread, and the consumers built from the holder, the template and the page size decide
     * what reaches the subject. The returned Disposable is not kept.
     */
    private fun onPromotedContentLoaded(
        adObservable: Subject<AdSlotHolder>,
        adHolder: AdSlotHolder,
        pageWidthDp: Int,
        pageHeightDp: Int,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP promoted content ad loaded"
            )
        }
        val template = PromotedContentTemplate(nativeCustomTemplateAd)
        val remoteId = template.remoteId()
        val lineItemId = template.lineItemId()
        val contentUrl = template.contentUrl()
        val filter = template.filter()
        val lang = template.lang()
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "Promoted Content data: " + remoteId + " [Line Item ID]: " + lineItemId + " [filter]: " + filter + " [lang]: " + lang
            )
        }
        if (remoteId == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted content"))
        } else {
            // Passes the template's item ID and content URL; the collection path passes null as
            // the item ID and no content URL.
            RxUtils.observeOnMain(loadPromotedItems(remoteId, lineItemId, template.itemId(), filter, lang, contentUrl))
                .doOnNext(
                    PromotedContentLoadedConsumer(
                        adHolder, lineItemId, template, Mb.e_2.wrap(adObservable), pageWidthDp, pageHeightDp, nativeCustomTemplateAd
                    )
                )
                .doOnError(PromotedContentErrorConsumer(Mb.e_2.wrap(adObservable)))
                .subscribe(EmptyConsumer())
        }
    }

    /**
     * Only logs the click label; no tracking happens here.
     */
    private fun onPromotedContentClick(ad: NativeCustomFormatAd, clickLabel: String) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP tap on custom template, label: $clickLabel"
            )
        }
    }

    private fun addPromotedCollectionTemplate(
        adLoaderBuilder: AdLoader.Builder,
        adHolder: AdSlotHolder,
        adObservable: Subject<AdSlotHolder>,
        pageWidthDp: Int,
        pageHeightDp: Int
    ): AdLoader.Builder {
        // Same registration pattern as the promoted content format, with its own format ID and
        // onPromotedCollectionLoaded.
        return adLoaderBuilder.forCustomFormatAd("11863184",
            NativeCustomFormatAd.OnCustomFormatAdLoadedListener { nativeCustomTemplateAd ->
                onPromotedCollectionLoaded(adObservable, adHolder, pageWidthDp, pageHeightDp, nativeCustomTemplateAd)
            },
            object : NativeCustomFormatAd.OnCustomClickListener {
                override fun onCustomClick(ad: NativeCustomFormatAd, clickLabel: String) {
                    onPromotedCollectionClick(ad, clickLabel)
                }
            })
    }

    /**
     * Same flow as onPromotedContentLoaded, but without a content URL or item ID. Only a null
     * remote ID is rejected, so a blank one still starts a load.
     */
    private fun onPromotedCollectionLoaded(
        adObservable: Subject<AdSlotHolder>,
        adHolder: AdSlotHolder,
        pageWidthDp: Int,
        pageHeightDp: Int,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP promoted collection ad loaded"
            )
        }
        val template = PromotedCollectionTemplate(nativeCustomTemplateAd)
        val remoteId = template.remoteId()
        val lineItemId = template.lineItemId()
        val filter = template.filter()
        val lang = template.lang()
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "Promoted Collection data: " + remoteId + " [Line Item ID]: " + lineItemId + " [filter]: " + filter + " [lang]: " + lang
            )
        }
        if (remoteId == null) {
            adObservable.onError(IllegalStateException("Invalid Promoted collection"))
        } else {
            RxUtils.observeOnMain(loadPromotedItems(remoteId, lineItemId, null, filter, lang))
                .doOnNext(
                    PromotedCollectionLoadedConsumer(
                        adHolder, lineItemId, template, Mb.e_2.wrap(adObservable), pageWidthDp, pageHeightDp, nativeCustomTemplateAd
                    )
                )
                .doOnError(PromotedCollectionErrorConsumer(Mb.e_2.wrap(adObservable)))
                .subscribe(EmptyConsumer())
        }
    }

    private fun onPromotedCollectionClick(ad: NativeCustomFormatAd, clickLabel: String) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP tap on custom template, label: $clickLabel"
            )
        }
    }

    /**
     * Builds two items. The inner "native-adx" item carries the SDK ad with its sanitized texts
     * and first image. The outer "native-ad" item refers to it, and both carry the holder.
     * Example: ad_id 42 gives the outer id "ad-42", while the inner id is
     * "synthetic-dfp-native-ad-" followed by the SDK object's hashCode.
     */
    private fun buildNativeAdItem(unifiedNativeAd: NativeAd, adHolder: AdSlotHolder): FeedItem {
        val item = FeedItem()
        item.id = "synthetic-dfp-native-ad-" + unifiedNativeAd.hashCode()
        item.type = "native-adx"
        item.dfpUnifiedNativeAd = unifiedNativeAd
        item.title = unifiedNativeAd.headline?.let { sanitize(it) }
        item.strippedExcerptText = unifiedNativeAd.body?.let { sanitize(it) }
        item.authorDisplayName = unifiedNativeAd.advertiser?.let { sanitize(it) }
        item.callToActionText = unifiedNativeAd.callToAction?.let { sanitize(it) }
        // Only the first image is used, and only when it has a URI; its width and height come from
        // the drawable's intrinsic size, or 0 when there is no drawable.
        val img: NativeAd.Image? = unifiedNativeAd.images.firstOrNull()
        if (img?.uri != null) {
            val image = Image(originalURL = img.uri.toString())
            image.drawable = img.drawable
            image.original_width = img.drawable?.intrinsicWidth ?: 0
            image.original_height = img.drawable?.intrinsicHeight ?: 0
            item.image = image
        }

        // Its owning item is synthesized, thus assign AdSlotHolder instance to here too.
        item.adHolder = adHolder

        val feedItem = FeedItem()
        feedItem.type = "native-ad"
        feedItem.refersTo = item
        feedItem.id = "ad-" + adHolder.ad.ad_id
        feedItem.dfpUnifiedNativeAd = unifiedNativeAd
        feedItem.adHolder = adHolder
        return feedItem
    }

    private fun addFsaTemplate(
        adLoaderBuilder: AdLoader.Builder, b: AdSlotHolder,
        adObservable: Subject<AdSlotHolder>
    ): AdLoader.Builder {
        // Loads of this format go to onFsaTemplateLoaded, which edits the holder's existing item
        // instead of building a new one.
        return adLoaderBuilder.forCustomFormatAd("11865507",
            NativeCustomFormatAd.OnCustomFormatAdLoadedListener { ad ->
                onFsaTemplateLoaded(b, adObservable, ad)
            },
            object : NativeCustomFormatAd.OnCustomClickListener {
                override fun onCustomClick(ad: NativeCustomFormatAd, clickLabel: String) {
                    onFsaTemplateClick(ad, clickLabel)
                }
            })
    }

    private fun addFlintWinTemplate(
        adLoaderBuilder: AdLoader.Builder,
        adObservable: Subject<AdSlotHolder>,
        flintAd: Ad
    ): AdLoader.Builder {
        // The loaded handler emits a new holder for flintAd, not for the holder of the request.
        return adLoaderBuilder.forCustomFormatAd("11863818",
            NativeCustomFormatAd.OnCustomFormatAdLoadedListener { ad ->
                onFlintWinTemplateLoaded(flintAd, adObservable, ad)
            },
            object : NativeCustomFormatAd.OnCustomClickListener {
                override fun onCustomClick(ad: NativeCustomFormatAd, clickLabel: String) {
                    onFlintWinTemplateClick(ad, clickLabel)
                }
            })
    }

    private fun addHeaderBiddingTemplate(
        adLoaderBuilder: AdLoader.Builder, adHolder: AdSlotHolder,
        adObservable: Subject<AdSlotHolder>
    ): AdLoader.Builder {
        // Registered under the legacy video version gate; loads go to
        // onUnifiedCustomTemplateLoaded, which builds its item with buildImageTemplateItem.
        return adLoaderBuilder.forCustomFormatAd("12231345",
            NativeCustomFormatAd.OnCustomFormatAdLoadedListener { nativeCustomTemplateAd ->
                onUnifiedCustomTemplateLoaded(adHolder, adObservable, nativeCustomTemplateAd)
            },
            object : NativeCustomFormatAd.OnCustomClickListener {
                override fun onCustomClick(ad: NativeCustomFormatAd, clickLabel: String) {
                    onUnifiedCustomTemplateClick(ad, clickLabel)
                }
            })
    }

    /**
     * Same as onNativeCustomTemplateLoaded, except that the item comes from
     * buildImageTemplateItem. LineItemID is read as text, sanitized and stored on the Ad, so a
     * missing asset leaves lineItemId null. attachAdHolderToItems is not called, because the
     * builder sets the holder itself.
     */
    private fun onUnifiedCustomTemplateLoaded(
        adHolder: AdSlotHolder,
        adObservable: Subject<AdSlotHolder>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP unified request custom template ad loaded"
            )
        }
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.let { sanitize(it) }
        adHolder.ad.item = buildImageTemplateItem(nativeCustomTemplateAd, adHolder)
        adHolder.ad.lineItemId = lineItemId
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun onUnifiedCustomTemplateClick(ad: NativeCustomFormatAd, clickLabel: String) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP tap on custom template, label: $clickLabel"
            )
        }
    }

    private fun addNativeCustomTemplate(
        adLoaderBuilder: AdLoader.Builder, adHolder: AdSlotHolder,
        adObservable: Subject<AdSlotHolder>
    ): AdLoader.Builder {
        // Registered under the native custom template version gate; loads go to
        // onNativeCustomTemplateLoaded.
        return adLoaderBuilder.forCustomFormatAd("11778778",
            NativeCustomFormatAd.OnCustomFormatAdLoadedListener { nativeCustomTemplateAd ->
                onNativeCustomTemplateLoaded(adHolder, adObservable, nativeCustomTemplateAd)
            },
            object : NativeCustomFormatAd.OnCustomClickListener {
                override fun onCustomClick(ad: NativeCustomFormatAd, clickLabel: String) {
                    onNativeCustomTemplateClick(ad, clickLabel)
                }
            })
    }

    /**
     * Replaces ad.item with the wrapper from buildCustomTemplateItem and records the sanitized
     * LineItemID before emitting.
     */
    private fun onNativeCustomTemplateLoaded(
        adHolder: AdSlotHolder,
        adObservable: Subject<AdSlotHolder>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP unified request custom template ad loaded"
            )
        }
        val lineItemId = nativeCustomTemplateAd.getText("LineItemID")?.toString()?.let { sanitize(it) }
        adHolder.ad.item = buildCustomTemplateItem(nativeCustomTemplateAd, adHolder)
        adHolder.ad.lineItemId = lineItemId
        adObservable.onNext(adHolder)
        adObservable.onComplete()
    }

    private fun onNativeCustomTemplateClick(ad: NativeCustomFormatAd, clickLabel: String) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP tap on custom template, label: $clickLabel"
            )
        }
    }

    private fun addPromotedStoryboardTemplate(
        adLoaderBuilder: AdLoader.Builder,
        b: AdSlotHolder,
        adObservable: Subject<AdSlotHolder>,
        pageWidthDp: Int,
        pageHeightDp: Int
    ): AdLoader.Builder {
        // Registered whenever its version gate passes; loads go to onPromotedStoryboardLoaded with
        // the page size.
        return adLoaderBuilder.forCustomFormatAd("11917292",
            NativeCustomFormatAd.OnCustomFormatAdLoadedListener { nativeCustomTemplateAd ->
                onPromotedStoryboardLoaded(adObservable, b, pageWidthDp, pageHeightDp, nativeCustomTemplateAd)
            },
            object : NativeCustomFormatAd.OnCustomClickListener {
                override fun onCustomClick(ad: NativeCustomFormatAd, clickLabel: String) {
                    onPromotedStoryboardClick(ad, clickLabel)
                }
            })
    }

    /**
     * Unlike the content and collection paths, filter and lang are read directly from the "Filter"
     * and "Lang" texts and sanitized, and a blank remote ID is rejected as well as a null one.
     */
    private fun onPromotedStoryboardLoaded(
        adObservable: Subject<AdSlotHolder>,
        adHolder: AdSlotHolder,
        pageWidthDp: Int,
        pageHeightDp: Int,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP promoted storyboard ad loaded"
            )
        }
        val template = PromotedStoryboardTemplate(nativeCustomTemplateAd)
        val remoteId = template.remoteId()
        val lineItemId = template.lineItemId()
        val filter = nativeCustomTemplateAd.getText("Filter")?.toString()?.let { sanitize(it) }
        val lang = nativeCustomTemplateAd.getText("Lang")?.toString()?.let { sanitize(it) }
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "Promoted storyboard data: " + remoteId + " [Line Item ID]: " + lineItemId + " [filter]: " + filter + " [lang]: " + lang
            )
        }
        if (remoteId != null && !remoteId.isBlank()) {
            RxUtils.observeOnMain(loadPromotedItems(remoteId, lineItemId, null, filter, lang, contentType = 1))
                .doOnNext(
                    PromotedStoryboardLoadedConsumer(
                        adHolder, lineItemId, template, Mb.e_2.wrap(adObservable), pageWidthDp, pageHeightDp, nativeCustomTemplateAd
                    )
                )
                .doOnError(PromotedStoryboardErrorConsumer(Mb.e_2.wrap(adObservable)))
                .subscribe(EmptyConsumer())
        } else {
            adObservable.onError(IllegalStateException("Invalid Promoted storyboard"))
        }
    }

    private fun onPromotedStoryboardClick(ad: NativeCustomFormatAd, clickLabel: String) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP tap on custom template, label: $clickLabel"
            )
        }
    }

    /**
     * Same two-level structure as buildNativeAdItem, but the fields come through NativeTemplate,
     * and both items keep the custom template ad instead of a NativeAd. The main and author images
     * are set only when the template returns them, and the author image gets no size.
     */
    private fun buildCustomTemplateItem(
        nativeAd: NativeCustomFormatAd, adHolder: AdSlotHolder
    ): FeedItem {
        val dfpUnifiedNativeAd = NativeTemplate(nativeAd)
        val item = FeedItem().apply {
            this.id = "synthetic-dfp-native-ad-" + nativeAd.hashCode()
            this.type = "native-adx"
            this.dfpNativeCustomTemplateAd = nativeAd
            this.title = dfpUnifiedNativeAd.title()
            this.strippedExcerptText = dfpUnifiedNativeAd.excerpt()
            this.authorDisplayName = dfpUnifiedNativeAd.author()
            this.callToActionText = dfpUnifiedNativeAd.callToAction()
            this.sourceURL = dfpUnifiedNativeAd.sourceUrl()
            this.isBrandSafetyAd = dfpUnifiedNativeAd.brandSafety()
            val nativeImage = dfpUnifiedNativeAd.image()
            if (nativeImage != null) {
                this.image = Image(originalURL = nativeImage.uri.toString()).apply {
                    this.drawable = nativeImage.drawable
                    this.original_width = nativeImage.drawable?.intrinsicWidth ?: 0
                    this.original_height = nativeImage.drawable?.intrinsicHeight ?: 0
                }
            }

            val authorImage = dfpUnifiedNativeAd.authorImage()
            if (authorImage != null) {
                this.authorImage = Image(originalURL = authorImage.uri.toString()).apply {
                    this.drawable = authorImage.drawable
                }
            }

            // Its owning item is synthesized, thus assign AdSlotHolder instance to here too.
            this.adHolder = adHolder
        }
        return FeedItem().apply {
            this.type = "native-ad"
            this.refersTo = item
            this.id = "ad-" + adHolder.ad.ad_id
            this.dfpNativeCustomTemplateAd = nativeAd
            this.adHolder = adHolder
        }
    }

    /**
     * Builds an ad item from a custom template whose main image is the "image" asset.
     */
    private fun buildImageTemplateItem(
        nativeCustomTemplateAd: NativeCustomFormatAd, adHolder: AdSlotHolder
    ): FeedItem {
        // Text fields come from CustomTemplate, while the main image is read directly from the
        // "image" asset, sized from its drawable or 0.
        val dfpUnifiedNativeAd = CustomTemplate(nativeCustomTemplateAd)
        val item = FeedItem().apply {
            this.id = "synthetic-dfp-native-ad-" + nativeCustomTemplateAd.hashCode()
            this.type = "native-adx"
            this.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            this.title = dfpUnifiedNativeAd.title()
            this.strippedExcerptText = dfpUnifiedNativeAd.excerpt()
            this.authorDisplayName = dfpUnifiedNativeAd.author()
            this.callToActionText = dfpUnifiedNativeAd.callToAction()
            this.sourceURL = dfpUnifiedNativeAd.sourceUrl()
            this.isBrandSafetyAd = dfpUnifiedNativeAd.brandSafety()
            nativeCustomTemplateAd.getImage("image")?.let { nativeImage ->
                this.image = Image(originalURL = nativeImage.uri.toString()).apply {
                    this.drawable = nativeImage.drawable
                    this.original_width = nativeImage.drawable?.intrinsicWidth ?: 0
                    this.original_height = nativeImage.drawable?.intrinsicHeight ?: 0
                }
            }

            // The author image is whatever CustomTemplate.image() returns, and it stays unset when
            // that is null.
            val authorImage = dfpUnifiedNativeAd.image()
            if (authorImage != null) {
                this.authorImage = Image(originalURL = authorImage.uri.toString()).apply {
                    this.drawable = authorImage.drawable
                }
            }

            // Its owning item is synthesized, thus assign AdSlotHolder instance to here too.
            this.adHolder = adHolder
        }
        return FeedItem().apply {
            this.type = "native-ad"
            this.refersTo = item
            this.id = "ad-" + adHolder.ad.ad_id
            this.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
            this.adHolder = adHolder
        }
    }

    /**
     * Turns the holder's own Ad into a standard ad: item type "mraid", size 1x1, script and
     * brand-safety flag from FsaTemplate, plus the custom template ad and the sanitized
     * LineItemID. Requires ad.item to be non-null. It then links the items and emits b.
     */
    private fun onFsaTemplateLoaded(
        b: AdSlotHolder,
        adObservable: Subject<AdSlotHolder>, ad: NativeCustomFormatAd
    ) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP unified request FSA custom template ad loaded"
            )
        }
        val template = FsaTemplate(ad)
        val rawLineItemId = ad.getText("LineItemID")
        val lineItemId = rawLineItemId?.toString()?.let { sanitize(it) }
        val adItem = b.ad
        adItem.ad_type = "standard"
        adItem.lineItemId = lineItemId
        val item = adItem.item!!
        item.dfpNativeCustomTemplateAd = ad
        val script = template.script()
        item.script = script
        item.isBrandSafetyAd = template.brandSafety()
        item.type = "mraid"
        item.size = DfpAdSize(1, 1)
        attachAdHolderToItems(b)
        adObservable.onNext(b)
        adObservable.onComplete()
    }

    private fun onFsaTemplateClick(ad: NativeCustomFormatAd, clickLabel: String) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP tap on custom template, label: $clickLabel"
            )
        }
    }

    /**
     * The response here only confirms the win: the Flint ad's item gets the custom template ad
     * attached, and a fresh holder is emitted for it. isHidden() is read only for the log line.
     * Requires flintWinAd.item to be non-null.
     */
    private fun onFlintWinTemplateLoaded(
        flintWinAd: Ad, adObservable: Subject<AdSlotHolder>,
        nativeCustomTemplateAd: NativeCustomFormatAd
    ) {
        val template = BannerTemplate(nativeCustomTemplateAd)
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP unified request header bidding ad loaded, hide = ${template.isHidden()}"
            )
        }
        flintWinAd.item!!.dfpNativeCustomTemplateAd = nativeCustomTemplateAd
        val flintAdHolder = AdSlotHolder(flintWinAd)
        attachAdHolderToItems(flintAdHolder)
        adObservable.onNext(flintAdHolder)
        adObservable.onComplete()
    }

    private fun onFlintWinTemplateClick(ad: NativeCustomFormatAd, clickLabel: String) {
        val log = AdMetricsReporter.logger
        if (log.isEnabled) {
            Log.d(
                if (log === Logger.MAIN) Logger.tag else Logger.tag + ": " + log.name,
                "DFP tap on custom template, label: $clickLabel"
            )
        }
    }

    /**
     * Requests custom video controls for native video ads; no other native option is set.
     */
    private fun createNativeAdOptions(): NativeAdOptions =
        NativeAdOptions.Builder()
            .setVideoOptions(VideoOptions.Builder().setCustomControlsRequested(true)
                .build()
            )
            .build()

    /**
     * TAM is on unless the matching disable flag is set; briefing and non-briefing each have their
     * own flag.
     */
    private fun isAmazonTamEnabled(fromBriefing: Boolean) =
        if (fromBriefing) !AppSettings.get().disableAmazonTAMBriefing
        else !AppSettings.get().disableAmazonTAM

}
