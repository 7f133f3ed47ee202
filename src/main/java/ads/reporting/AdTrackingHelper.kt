/*
 * Builds ad request targeting key-values, fires video and interaction tracking metrics for ads,
 * and runs the user flow for reporting an ad. Request building reads override preferences,
 * AppSettings, consent, location and user state, and returns a map that joinQueryParams can
 * flatten into a query string. The metric methods share the object's monitor through @Synchronized
 * and rely on a caller-owned BooleanArray to remember which quartiles already fired. Reporting
 * runs from showReportAdMenu to a reason row, then showReportConfirmDialog, then onReportConfirm.
 * That calls reportAd2 and, when the server returns a signed URL, uploadAdDataToS3; dismissing the
 * sheet submits the usage event.
 */
package ads.reporting

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import ui.ViewUtils
import Rd.C_2
import Rd.x_2
import util.RxUtils
import rx.EmptyConsumer
import ads.ActionListItemHolder
import ads.ActionSheetBuilder
import ads.CrashReporter
import ads.ItemListUtils
import ads.LocationHelper
import ads.VideoSources
import ads.setTitleRes
import app.ads.StandaloneNativeAd
import app.consent.ConsentManager
import app.settings.AdsSettingsFragment
import android.content.Context
import android.content.DialogInterface
import android.view.View
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.abtest.AbTestCache
import flipboard.activities.FlipboardActivity
import flipboard.ads.AdAudio
import flipboard.app.flipping.FlippingScreenshot
import flipboard.app.flipping.FlippingState
import flipboard.core.R
import flipboard.json.JsonParser
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.AdReportingBody
import flipboard.model.AdUnit
import flipboard.model.FeedItem
import flipboard.model.Tracking
import flipboard.service.AdMetricsReporter
import flipboard.service.AdUnitOverrides
import flipboard.service.AppPreferences
import flipboard.service.AppSettings
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.Logger
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Optional
import kotlin.jvm.internal.Ref
import pb.l_2

object AdTrackingHelper {
    private val log = Logger.create("AdTrackingHelper")
    /**
     * Holds the limit-ad-tracking flag once Play Services has answered; empty means either not yet
     * known or the last lookup failed.
     */
    private var cachedLimitAdTracking: Optional<Boolean> = Optional.empty()
    /**
     * Counts failed advertising-id lookups; once it reaches 3 the lookup is no longer retried and
     * false is reported instead.
     */
    private var failedAdIdAttempts = 0

    /**
     * Emits whether the user limits ad tracking. The cached value at call time is handed to the
     * lambda: if present it is reused, and after three failures false is returned without asking
     * again. Otherwise Play Services is queried and the answer is cached and returned. Example:
     * the first two failing calls each return false and bump the counter; the third failure makes
     * it 3, so every later call returns false while the cache stays empty.
     */
    fun observeLimitAdTracking(context: Context): l_2<Boolean> {
        return l_2.d0(cachedLimitAdTracking)
            .e0 {
                if (it.isPresent || failedAdIdAttempts >= 3) {
                    it.orElse(false)
                } else {
                    try {
                        // getAdvertisingIdInfo blocks and throws when run on the main thread; any
                        // exception here is counted as a failed attempt.
                        val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
                        cachedLimitAdTracking = Optional.of(advertisingIdInfo.isLimitAdTrackingEnabled)
                    } catch (e: Exception) {
                        // A failure leaves the cache empty, so the next call retries until the
                        // attempt limit is hit.
                        failedAdIdAttempts++
                        Logger.main.d("Play Services not available")
                        cachedLimitAdTracking = Optional.empty()
                        return@e0 false
                    }
                    cachedLimitAdTracking.get()
                }
            }
    }

    /**
     * An override stored as a string in the default prefs wins when it is 0 or more; the default
     * "-1", or anything at or below -1, falls back to AppSettings.adPrep. Example: pref "3" gives
     * 3, a missing pref gives AppSettings.adPrep.
     */
    @JvmStatic
    val adPrepFlipping: Int get() = (AppPreferences.getDefaultPrefs().getString("pref_key_ad_prep_override_flipping", "-1")?.toInt()?:-1).let { if(it<=-1) { AppSettings.getInstance().adPrep } else { it } }
    /**
     * Same override rule as adPrepFlipping, using the ngl pref key and AppSettings.adPrepNGL.
     */
    val adPrepNgl: Int get() = (AppPreferences.getDefaultPrefs().getString("pref_key_ad_prep_override_ngl", "-1")?.toInt()?:-1).let { if(it<=-1) { AppSettings.getInstance().adPrepNGL } else { it } }
    /**
     * The AppSettings fallback is coerced to at least 1, but an override is used as given, so an
     * override of "0" yields 0 while a setting of 0 yields 1.
     */
    @JvmStatic
    val adInsertionRangeFlipping: Int get() = (AppPreferences.getDefaultPrefs().getString("pref_key_ad_insertion_range_override_flipping", "-1")?.toInt()?:-1).let { if(it<=-1) { AppSettings.getInstance().adInsertionRange.coerceAtLeast(1) } else { it } }
    /**
     * Same rule as adInsertionRangeFlipping, using the ngl pref key and
     * AppSettings.adInsertionRangeNGL.
     */
    @JvmStatic
    val adInsertionRangeNgl: Int get() = (AppPreferences.getDefaultPrefs().getString("pref_key_ad_insertion_range_override_ngl", "-1")?.toInt()?:-1).let { if(it<=-1) { AppSettings.getInstance().adInsertionRangeNGL.coerceAtLeast(1) } else { it } }

    /**
     * Builds the custom targeting map for one ad request, starting from the ad unit's own kvs and
     * layering request, bid, brand safety, device and user keys on top; a key set here replaces
     * the same key from the ad unit. Flags are "1"/"0" strings, ad_position stays an Int and brand
     * safety lists stay collections, which joinQueryParams turns into comma-separated lists.
     */
    @JvmStatic
    fun buildAdRequestParams(
        isScrolling: Boolean,
        fromBriefing: Boolean,
        adPosition: Int,
        canPlaceVideoAd: Boolean,
        adUnit: AdUnit?,
        brandSafetyTargetingKeys: BrandSafetyTargetingKeys?,
        flintWinAd: Ad? = null,
        isLimitedAdTrackingEnabledValue: String? = null
    ): MutableMap<String, Any> {

        // toMutableMap makes a new map, so writing keys below leaves adUnit.kvs unchanged; a null
        // unit or null kvs starts from an empty map.
        val kvs: MutableMap<String, Any> = adUnit?.kvs?.toMutableMap() ?: mutableMapOf()

        kvs["ngl"] = if (isScrolling) "1" else "0"

        // The key is only present when the caller supplies a value; there is no "0" default.
        if (isLimitedAdTrackingEnabledValue != null) {
            kvs["limit_ad_tracking"] = isLimitedAdTrackingEnabledValue
        }

        kvs["ad_position"] = adPosition

        // Video autoplay needs all three: autoplay enabled, prefetching possible and a slot that
        // accepts video.
        val autoplayOK = AdMetricsReporter.isAutoplayEnabled() && VideoSources.canPrefetch() && canPlaceVideoAd
        kvs["autoplay_video_ok"] = if(autoplayOK) "1" else "0"

        // Header bidding result: the winning bid's price, bidder and ad id are each added only
        // when present.
        flintWinAd?.let { ad ->
            ad.flcpm?.let { flcpm ->
                AdMetricsReporter.logger.d("flint header bidding: flcpm $flcpm ad_type ${ad.ad_type} sub_type ${ad.sub_type} ")
                // With autoplay off, a VAST bid's price is left out of the request; when
                // AdUnitOverrides.flcpmOverride is set it replaces the real price.
                if(!ad.isVast()||autoplayOK)
                    kvs["FLCPM"] = AdUnitOverrides.flcpmOverride ?: flcpm
            }
            ad.flint_bidder?.let { flint_bidder ->
                kvs["flint_bidder"] = flint_bidder
            }
            ad.flint_ad_id?.let {
                kvs["flint_ad_id"] = it
            }
        }

        // brand_safety is a single flag from device, locale and config checks, separate from the
        // per-item targeting keys below.
        if (shouldUseBrandSafety(fromBriefing))
            kvs["brand_safety"] = "1"

        // Empty lists and null values are left out rather than sent as empty keys.
        if (brandSafetyTargetingKeys != null) {
            if (brandSafetyTargetingKeys.brandSafetyTags.isNotEmpty()) {
                kvs["brand_safety_tags"] = brandSafetyTargetingKeys.brandSafetyTags
            }
            if (brandSafetyTargetingKeys.keywords.isNotEmpty()) {
                kvs["keywords"] = brandSafetyTargetingKeys.keywords
            }
            if (brandSafetyTargetingKeys.adjacentTopics.isNotEmpty()) {
                kvs["adjacent_topics"] = brandSafetyTargetingKeys.adjacentTopics
            }
            if (brandSafetyTargetingKeys.contentUrls.isNotEmpty()) {
                kvs["content_urls"] = brandSafetyTargetingKeys.contentUrls
            }
            brandSafetyTargetingKeys.turl?.let {
                kvs["turl"] = it
            }
            // Tri-state: null omits the key, otherwise it is sent as "1" or "0".
            brandSafetyTargetingKeys.isFirstAdjacentItemClean?.let {
                kvs["isFirstAdjacentItemClean"] = if(it) "1" else "0"
            }
        }


        // Device and user state; with lets networkService, appContext and currentUser be used
        // unqualified.
        with(FlipboardManager.instance) {
            kvs["connection"] = networkService.getConnectionType()
            kvs["experiments"] = AbTestCache.getExperiments()
            if(ViewUtils.isBundleInstalled(appContext))
                kvs["bundle_status"] = "1"

            // promotion and us_privacy are only sent when a value is stored.
            AppPreferences.getPrefs().getString("install_promotion_id", null)?.let {
                kvs["promotion"] = it
            }

            ConsentManager.getCcpaConsentString()?.let {
                kvs["us_privacy"] = it
            }

            // Only whether a last known location exists is sent, not the location itself.
            kvs["has_location"] = if (LocationHelper.lastLocation == null) "0" else "1"

            kvs["has_email"] = if (currentUser.hasEmail()) "1" else "0"
            kvs["has_verified_email"] = if (currentUser.hasVerifiedEmail()) "1" else "0"
        }

        return kvs
    }

    /**
     * True only for phones outside the briefing flow whose default locale is en-US and whose
     * configured minimum version passes isVersionSupported. Because && stops once fromBriefing is
     * true, isVersionSupported is always called with false from here.
     */
    @JvmStatic
    fun shouldUseBrandSafety(fromBriefing: Boolean = false): Boolean {
        return !FlipboardManager.instance.isTablet &&
                !fromBriefing &&
                Locale.getDefault().language == Locale.US.language &&
                Locale.getDefault().country == Locale.US.country &&
                isVersionSupported(AppSettings.getConfig().adBrandSafetyMinAppVersion, fromBriefing)
    }

    /**
     * A null configured version means the feature is off. Otherwise VersionComparator.isAtLeast
     * compares a fixed version, "3.4.5" for briefing and "4.3.28" otherwise, with checkVersion.
     */
    fun isVersionSupported(checkVersion: String?, fromBriefing: Boolean): Boolean  {
        return if (checkVersion == null) {
            false
        }
        else {
            util.VersionComparator.isAtLeast(if (fromBriefing) "3.4.5" else "4.3.28", checkVersion)
        }
    }

    @JvmStatic
    @Synchronized
    fun firePauseMetrics(metricValues: AdMetricValues?, ad: Ad?, tracking: List<Tracking>?, fromBriefing: Boolean) {
        AdMetricsReporter.trackMetric(metricValues?.pause, ad, true, fromBriefing)
        val trackingPause = tracking?.firstOrNull{it.pause!=null}?.pause
        fireUrls(trackingPause)
    }

    /**
     * Only the rewind metric is reported; this method fires no tracking URLs.
     */
    @JvmStatic
    @Synchronized
    fun fireRewindMetrics(metricValues: AdMetricValues?,
                          ad: Ad?,
                          fromBriefing: Boolean) {
        AdMetricsReporter.trackMetric(metricValues?.rewind, ad, true, fromBriefing)
    }

    /**
     * Records tap_to_expand, calls expand on omidSessionInfo when one is given, then fires the
     * first fullscreen URL list found in tracking.
     */
    @Synchronized
    fun fireFullscreenMetrics(
        metricValues: AdMetricValues?,
        ad: Ad?,
        omidSessionInfo: StandaloneNativeAd? = null,
        tracking: List<Tracking>? = null,
        fromBriefing: Boolean
    ) {
        AdMetricsReporter.trackMetric(metricValues?.tap_to_expand, ad, true, fromBriefing)
        omidSessionInfo?.expand()
        val trackingTapToExpand = tracking?.firstOrNull{it.fullscreen!=null}?.fullscreen
        fireUrls(trackingTapToExpand)
    }

    /**
     * Fires every quartile from the one reached down to the last one already fired.
     * percentComplete / 25 picks the highest index, 0..4, and takeWhile on the descending range
     * stops at the first index already true, so each quartile fires once per array. Example: at
     * 60% the index is 2; with only index 0 fired, quartiles 2 then 1 fire. The caller owns the
     * array, which needs at least five slots because 100% reaches index 4.
     */
    @JvmStatic
    @Synchronized
    fun fireVideoProgressMetrics(adVideo: FeedItem? = null,
                                 percentComplete: Int,
                                 metricValues: AdMetricValues?,
                                 omidSessionInfo: StandaloneNativeAd? = null,
                                 duration: Float = 0.0F,
                                 context: Context? = null,
                                 tracking: List<Tracking>?,
                                 firedQuartileMetrics: BooleanArray,
                                 isDrawerOpen: Boolean,
                                 fromBriefing: Boolean,
        isPersistent: Boolean = false
    ) {
        // Ensure that video trigger percents are ok
        if (percentComplete < 0 || percentComplete > 100) {
            // Out-of-range input is logged and ignored, leaving the fired flags unchanged.
            CrashReporter.logNonFatal(IllegalStateException("Position percentage is wrong $percentComplete"))
            return
        }

        val numPercentilesComplete = (percentComplete / 25)
        // takeWhile builds the index list before the body runs, so flags set inside the loop do
        // not shorten this pass.
        for (i in (numPercentilesComplete downTo 0).takeWhile { !firedQuartileMetrics[it] }) {
            // Without metric values nothing is marked fired, so a later call that has values still
            // fires these quartiles.
            if (metricValues != null) {
                firedQuartileMetrics[i] = true
                AdMetricsReporter.trackMetric(metricValues.getImpressionForPosition(i), null, false, fromBriefing)
                // URL, omidSessionInfo and analytics work below only runs when a tracking list is
                // given; the quartile metric above is reported either way.
                tracking?.let {
                    when (i) {
                        0 -> {
                            with(FlipboardManager.instance) {
                                fireUrls(tracking.firstOrNull{it.start!=null}?.start)
                                // Volume falls back to 0 when no context is passed.
                                val volume = context?.let { AdAudio.getVolume(it) } ?: 0.0F
                                runOnMainThread { omidSessionInfo?.updateProgress(duration, volume) }
                                // Fire the flint ad impression at video start
                                adVideo?.flintAd?.let {
                                    val urls = mutableListOf<String>().apply {
                                        it.impression_tracking_urls?.let { this.addAll(it) }
                                        adVideo.vast?.ad?.impression?.let { this.addAll(it) }
                                    }
                                    AdMetricsReporter.reportMetric(it.impressionValue, 0, null, null)
                                    AdMetricsReporter.fireUrls(urls)
                                    runOnMainThread { omidSessionInfo?.impression() }
                                }

                                // Persistent video ads log an extra event here at start and
                                // another at completion under index 4.
                                if(isPersistent) {
                                    firebaseAnalytics.logEvent("see_persistent_video_ad", null)
                                }
                                firebaseAnalytics.logEvent("playback_percent_0", null)
                            }
                        }
                        1 -> {
                            with(FlipboardManager.instance) {
                                fireUrls(tracking.firstOrNull{it.firstQuartile!=null}?.firstQuartile)
                                runOnMainThread { omidSessionInfo?.resume() }
                                firebaseAnalytics.logEvent("playback_percent_25", null)
                            }
                        }
                        2 -> {
                            with(FlipboardManager.instance) {
                                fireUrls(tracking.firstOrNull{it.midpoint!=null}?.midpoint)
                                runOnMainThread { omidSessionInfo?.mute() }
                                firebaseAnalytics.logEvent("playback_percent_50", null)
                            }
                        }
                        3 -> {
                            with(FlipboardManager.instance) {
                                fireUrls(tracking.firstOrNull{it.thirdQuartile!=null}?.thirdQuartile)
                                runOnMainThread { omidSessionInfo?.close() }
                                firebaseAnalytics.logEvent("playback_percent_75", null)
                            }
                        }
                        4 -> {
                            with(FlipboardManager.instance) {
                                fireUrls(tracking.firstOrNull{it.complete!=null}?.complete)
                                runOnMainThread { omidSessionInfo?.play() }
                                firebaseAnalytics.logEvent("playback_percent_100", null)
                                if(isPersistent) {
                                    firebaseAnalytics.logEvent("persistent_video_ad_completed", null)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Positional wrapper around fireVideoProgressMetrics; isPersistent keeps its default of false,
     * and the synchronization comes from the delegate.
     */
    @JvmStatic
    fun fireQuartileMetrics(
            adVideo: FeedItem?,
            percentageCompleted: Int,
            metricValues: AdMetricValues?,
            omidSessionInfo: StandaloneNativeAd?,
            duration: Float,
            context: Context?,
            tracking: List<Tracking>?,
            firedQuartileMetrics: BooleanArray,
            isDrawerOpen: Boolean,
            fromBriefing: Boolean
    ) {
        fireVideoProgressMetrics(
            adVideo = adVideo,
            percentComplete = percentageCompleted,
            metricValues = metricValues,
            omidSessionInfo = omidSessionInfo,
            duration = duration,
            context = context,
            tracking = tracking,
            firedQuartileMetrics = firedQuartileMetrics,
            isDrawerOpen = isDrawerOpen,
            fromBriefing = fromBriefing
        )
    }

    /**
     * Null means that event has no URLs, so nothing is fired.
     */
    private fun fireUrls(urls: List<String>?) {
        urls?.let {
            AdMetricsReporter.fireUrls(it)
        }
    }

    /**
     * Uploads a report payload to the presigned URL returned by flagAd: an optional JPEG
     * screenshot of the ad view plus the feed item and report body as JSON parts. Irrelevant
     * reports skip the screenshot. The request runs through RxUtils.subscribeOnIo, and for
     * internal users the outcome is stored in AdsSettingsFragment.lastAdReportUrl.
     */
    private fun uploadAdDataToS3(fetchS3Url: String, adView: View, adFeedItem: FeedItem, adInfo: AdReportingBody, type: ItemReportReason) {
        val context = adView.context
        var screenshot: FlippingScreenshot? = null
        if (type != ItemReportReason.irrelevant) {
            val adViewBGColor = ViewUtils.getThemeColor(context, R.attr.backgroundDefault)
            screenshot = FlippingState.createScreenshotter(context, adViewBGColor).capture(adView)
        }

        val cacheDir = context.cacheDir
        val cacheDirectoryAbsolutePath = StringBuilder(cacheDir.absolutePath)
        // Adds a separator only when the cache path does not already end with one.
        if (cacheDirectoryAbsolutePath[cacheDirectoryAbsolutePath.length - 1] != '/') {
            cacheDirectoryAbsolutePath.append("/")
        }
        cacheDirectoryAbsolutePath.append("report_ad_screenshot.jpg")

        var imageFileRequestBody: C_2? = null
        if (screenshot != null) {
            val screenShotFile = File(cacheDirectoryAbsolutePath.toString())
            // The same file name is reused for every report, so any earlier screenshot is deleted
            // first.
            screenShotFile.delete()
            try {
                screenShotFile.createNewFile()
                ItemListUtils.saveBitmap(screenshot.bitmap(), screenShotFile)

                // The screenshot is released once written; the image part then reads from the
                // saved file.
                FlippingState.recycle(screenshot)
                imageFileRequestBody = C_2.a.f(screenShotFile, x_2.e.b("image/jpeg"))
            } catch (e: IOException) {
                // On failure imageFileRequestBody stays null and the upload proceeds with only the
                // JSON parts.
                CrashReporter.logNonFatal(e, "Failed to upload ad info to S3")
            }

        }
        // A null JSON result leaves that part null instead of sending an empty body.
        val adItemPartBody = JsonParser.toJson(adFeedItem).let {
            if (it != null) RxUtils.toRequestBody(it) else null
        }
        val adInfoPartBody = JsonParser.toJson(adInfo).let {
            if (it != null) RxUtils.toRequestBody(it) else null
        }

        val uploadObservable = with(FlipboardManager.instance) {
            userService.getApiService().uploadAdDataToS3(
                fetchS3Url,
                VideoSources.getCachedSet(),
                imageFileRequestBody,
                adItemPartBody,
                adInfoPartBody
            )
        }
        // Both outcomes are recorded for internal users only: the URL on success, a message on
        // error.
        RxUtils.subscribeOnIo(RxUtils.unwrap(uploadObservable))
            .E {
                log.info("Successfully uploaded ad info")
                if (FlipboardManager.instance.isFlipboardInternal) {
                    AdsSettingsFragment.lastAdReportUrl = fetchS3Url
                }
            }
            .C { error ->
                CrashReporter.logNonFatal(error, "Error reporting ad")
                if (FlipboardManager.instance.isFlipboardInternal) {
                    AdsSettingsFragment.lastAdReportUrl = "There was an error uploading the ad payload"
                }
            }
            .b(EmptyConsumer())
    }

    /**
     * Collects a report body and sends it with flagAd. Display fields come from refersTo when the
     * item wraps another item, while advertiser, mediation adapter and flint fields come from the
     * wrapper itself. The request needs the ad's queryId and the section's remoteId; without
     * either, a non-fatal is logged and nothing is sent. The thank-you snackbar appears in every
     * case.
     */
    private fun reportAd2(activity: FlipboardActivity, section: Section?, ad: FeedItem, adReportingType: ItemReportReason, adView: View) {
        val adRef = ad.refersTo ?: ad
        val adTitle: String? = adRef.strippedTitle
        // Description falls back from the stripped excerpt to the subtitle, then to the caption
        // text.
        val adDescription: String? = adRef.strippedExcerptText ?: adRef.subtitle ?: adRef.captionText
        val advertiser = ad.advertiserName
        val mediationAdapterClassName = ad.adHolder?.ad?.getMediationAdapterClassName()
        val imageUrl = adRef.image?.image ?: adRef.availableImage?.image
        val clickUrl = ad.flintAd?.click_tracking_urls?.firstOrNull()
        val impressionUrl = ad.flintAd?.impressionValue
        val flintAdId = ad.flintAd?.flint_ad_id
        val orderId = ad.flintAd?.orderId
        val unitId = section?.meta?.adHints?.gamAdUnit?.unit_id

        val adReport = AdReportingBody(adTitle, adDescription, advertiser, mediationAdapterClassName, imageUrl, clickUrl, impressionUrl, flintAdId, orderId, unitId)

        val feedReportingQueryId = ad.adHolder?.ad?.queryId?.toString()
        val feedId = section?.remoteId
        // Attachment upload can be turned off by config, except for internal users
        val shouldUploadAttachment = !(AppSettings.getInstance().disableAdReportAttachmentUpload && !FlipboardManager.instance.isFlipboardInternal)
        if (feedReportingQueryId != null && feedId != null) {
            val reportAdWithType = with(FlipboardManager.instance) {
                userService.getApiService().flagAd(feedReportingQueryId, feedId,
                    adReportingType.name, shouldUploadAttachment, adReport.wrapper
                )
            }
            RxUtils.subscribeOnIo(RxUtils.unwrap(reportAdWithType))
                .E { adReportResponse ->
                    log.info("Successfully reported ad %s", adReport.toString())
                    // The attachment is uploaded only when the server returned a signed URL and
                    // attachments are allowed.
                    adReportResponse.signedUrl?.let { presignedUrl ->
                        val shouldUploadAd = shouldUploadAttachment
                        if (shouldUploadAd) {
                            uploadAdDataToS3(presignedUrl, adView, ad, adReport, adReportingType)
                        }
                    }
                }
                .C { error -> CrashReporter.logNonFatal(error, "Error reporting ad") }
                .b(EmptyConsumer())
        } else {
            CrashReporter.logNonFatal(RuntimeException("No queryId To report ad with"))
        }

        // Shown right away, before the request finishes, and even when no request was sent.
        ads.showSnackbar(adView, activity, R.string.thank_you_feedback)
    }

    private fun showReportConfirmDialog(
        activity: FlipboardActivity,
        sheet: ActionSheetBuilder,
        section: Section?,
        ad: FeedItem,
        adView: View,
        event: UsageEvent,
        confirmClicked: Ref.BooleanRef,
        reportType: ItemReportReason
    ) {
        // Cancel closes the whole sheet along with the dialog; confirm sends the report with the
        // chosen reason.
        MaterialAlertDialogBuilder(activity).setTitleRes(R.string.ad_reporting_confirm_alert_title)
            .setNegativeButton(R.string.cancel_button) {
            _, _ -> onReportCancel(sheet)
            }.setPositiveButton(R.string.flag_inappropriate) {
            _, _ -> onReportConfirm(activity, section, ad, reportType, adView, event, confirmClicked, sheet)
        }.show()
    }

    private fun onReportCancel(sheet: ActionSheetBuilder) {
        sheet.dismiss()
    }

    private fun onReportConfirm(
        activity: FlipboardActivity,
        section: Section?,
        ad: FeedItem,
        reportType: ItemReportReason,
        adView: View,
        event: UsageEvent,
        confirmClicked: Ref.BooleanRef,
        sheet: ActionSheetBuilder) {
        reportAd2(activity, section, ad, reportType, adView)
        // The chosen reason name is stored as the event's method so the exit event submitted on
        // dismiss carries it.
        event[UsageEvent.CommonEventData.method] = reportType.name
        // Set before the sheet is dismissed because onReportDialogDismissed, the sheet's dismiss
        // listener, reads it to record success.
        confirmClicked.element = true
        sheet.dismiss()
    }

    /**
     * Each reason handler ignores the row holder and only forwards its fixed reason to the
     * confirm-dialog callback.
     */
    private fun onReportDeceptive(reportAdWithType: ((ItemReportReason) -> Unit), holder: ActionListItemHolder) {
        reportAdWithType(ItemReportReason.deceptive)
    }

    private fun onReportBroken(reportAdWithType: ((ItemReportReason) -> Unit), holder: ActionListItemHolder) {
        reportAdWithType(ItemReportReason.broken)
    }

    private fun onReportIrrelevant(reportAdWithType: ((ItemReportReason) -> Unit), holder: ActionListItemHolder) {
        reportAdWithType(ItemReportReason.irrelevant)
    }

    private fun onReportInappropriate(reportAdWithType: ((ItemReportReason) -> Unit), holder: ActionListItemHolder) {
        reportAdWithType(ItemReportReason.inappropriate)
    }

    /**
     * The menu's scam row maps to the fake reason.
     */
    private fun onReportFake(reportAdWithType: ((ItemReportReason) -> Unit), holder: ActionListItemHolder) {
        reportAdWithType(ItemReportReason.fake)
    }

    /**
     * Completes the exit event created in showReportAdMenu: success is 1 only if a report was
     * confirmed before the sheet closed.
     */
    private fun onReportDialogDismissed(event: UsageEvent, confirmClicked: Ref.BooleanRef, dialog: DialogInterface) {
        event[UsageEvent.CommonEventData.success] = if (confirmClicked.element) 1 else 0
        event.submit()
    }

    /**
     * Controlled by the disableAdReportButton config flag.
     */
    fun isAdReportButtonEnabled(): Boolean {
        return !AppSettings.getInstance().disableAdReportButton
    }

    /**
     * Opens the report sheet with five reason rows. Rows keep the sheet open (dismissOnClick =
     * false) so the confirm dialog can appear over it; the sheet is then closed by cancel or
     * confirm. The exit event is created now and submitted on dismiss, while the enter event is
     * submitted as soon as the sheet is shown.
     */
    fun showReportAdMenu(activity: FlipboardActivity, section: Section?, ad: FeedItem, adView: View) {
        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.general)
        event[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.report_ad
        val clickedId = ad.adHolder?.ad?.queryId
        clickedId?.let {
            event.set(UsageEvent.CommonEventData.item_id, it)
        }
        val sheet = ActionSheetBuilder.create(activity)
        // Shared flag, starting false, set by onReportConfirm and read when the sheet is
        // dismissed.
        val isConfirmMenuVisible = Ref.BooleanRef()
        // Binds everything except the reason, so each row handler only supplies its reason.
        val reportAdWithType = { reportType: ItemReportReason ->
            showReportConfirmDialog(activity, sheet, section, ad, adView, event, isConfirmMenuVisible, reportType)
        }
        sheet.addInfoHeaderRes(R.string.ad_reporting_title)
        sheet.addActionItem(activity.getString(R.string.ad_reporting_deceptive), dismissOnClick = false) { holder -> onReportDeceptive(reportAdWithType, holder) }
        sheet.addActionItem(activity.getString(R.string.ad_reporting_broken), dismissOnClick = false) { holder -> onReportBroken(reportAdWithType, holder) }
        sheet.addActionItem(activity.getString(R.string.ad_reporting_irrelevant), dismissOnClick = false) { holder -> onReportIrrelevant(reportAdWithType, holder) }
        sheet.addActionItem(activity.getString(R.string.ad_reporting_inappropriate), dismissOnClick = false) { holder -> onReportInappropriate(reportAdWithType, holder) }
        sheet.addActionItem(activity.getString(R.string.ad_reporting_scam), dismissOnClick = false) { holder -> onReportFake(reportAdWithType, holder) }
        sheet.setDismissListener { dialog -> onReportDialogDismissed(event, isConfirmMenuVisible, dialog) }
        sheet.show()

        val enter = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        enter[UsageEvent.CommonEventData.type] = UsageEvent.EventDataType.report_ad
        val id = ad.adHolder?.ad?.queryId
        id?.let {
            enter.set(UsageEvent.CommonEventData.item_id, it)
        }
        enter.submit()
    }

    /**
     * Flattens a request map into key=value pairs joined by "&", with collection values joined by
     * commas. Example: {ngl=1, keywords=[a, b]} gives "ngl=1&keywords=a,b". Keys and values are
     * written as their toString text, in the map's iteration order.
     */
    fun Map<String, Any>.joinQueryParams(): String {
        return entries.joinToString(separator = "&") {
            if (it.value is Collection<*>) {
                "${it.key}=${(it.value as Collection<*>).joinToString(",")}"
            } else {
                "${it.key}=${it.value}"
            }
        }
    }
}
