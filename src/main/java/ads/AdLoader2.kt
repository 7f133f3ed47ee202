/*
 * Picks a loading route for one ad slot from the ad's type and item flags, then passes the result
 * through a brand-safety lookup. It is an RxJava Function over the limit-ad-tracking value, so
 * apply just runs loadAd. Before branching it stamps the position on both ads, builds the banner
 * sizes and request parameters, and decides whether the second ad may be offered as promoted
 * content. Those values feed whichever DFP, Amazon-combined or direct route matches. Unsupported
 * or unplayable ads end in an IllegalArgumentException rather than a result.
 */
package ads

import app.ads.AdSlotConfig
import ads.reporting.BrandSafetyTargetingKeys
import ads.reporting.AdTrackingHelper
import rxutil.Optional
import flipboard.model.Ad
import flipboard.service.AdMetricsReporter
import flipboard.service.AdMetricsReporter.AdSlotHolder
import flipboard.service.Section
import pb.l_2
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import util.RxUtils

/**
 * Loads the ad for a single position.
 */
internal class AdLoader2(
    private val ad: Ad,
    private val position: Int,
    private val secondAd: Ad?,
    private val section: Section?,
    private val slotWidth: Int,
    private val slotHeight: Int,
    private val config: AdSlotConfig,
    private val isPrimary: Boolean,
    private val isFirstAd: Boolean,
    private val canPlayVast: Boolean,
    private val requestOptions: BrandSafetyTargetingKeys?,
    private val keywords: List<String>,
    private val forceDfp: Boolean,
    private val preferSquare: Boolean
) : Function<Optional<String?>, ObservableSource<out AdSlotHolder>> {

    fun loadAd(isLimitAdTrackingEnabled: Optional<String?>): ObservableSource<out AdSlotHolder> {
        AdMetricsReporter.logger.d {
            "Ad position: $position, ad type: ${ad.ad_type}, ad item type: ${ad.item?.type} "
        }

        // Set the ad's position
        ad.position = position
        // The second ad shares the primary ad's slot position, so both report the same index.
        secondAd?.position = position

        // The holder wraps only the primary ad, and every route below is given this same instance.
        val adSlotHolder = AdSlotHolder(ad)

        // This is null when the section, its meta or its ad hints are missing. The redirect route
        // then relies on the item's own dfp_unit_id.
        val adUnit = section?.meta?.adHints?.gamAdUnit
        val adSizes = DfpAdLoader.getBannerAdSizes(slotWidth, slotHeight, config, isPrimary)
        val buildAdRequestParams = AdTrackingHelper.buildAdRequestParams(
            isFirstAd,
            isPrimary,
            position,
            canPlayVast,
            adUnit,
            requestOptions,
            secondAd,
            isLimitAdTrackingEnabled.get()
        )
        val prefetchVideo = AdMetricsReporter.isVastEnabled && VideoSources.canPrefetch() && canPlayVast
        // A second ad becomes promoted content only when it has an flcpm value and is either not
        // VAST or video can be prefetched. For example, a VAST second ad with flcpm stays excluded
        // when VideoSources.canPrefetch() returns false.
        var promotedContentAd: Ad? = null
        secondAd?.let { ad ->
            if (ad.flcpm != null && (!ad.isVast() || prefetchVideo)) {
                promotedContentAd = ad
            }
        }

        // The AdX native call passes no sizes, no promoted-content ad and false for the promotion
        // flag, unlike the redirect route further down.
        val adObservable: l_2<AdSlotHolder> = l_2.wrap(
            if (ad.ad_type == "standard" && ad.item!!.isMraidAdx) {
                // AdX/DFP mraid banner
                DfpAdLoader.loadDfpMraidBanner(
                    adSlotHolder, section, isPrimary, keywords, adSizes, buildAdRequestParams
                )
            } else if (ad.ad_type == "native" && ad.item!!.isNativeAdx) {
                // AdX/DFP native ad
                DfpAdLoader.loadDfpNativeAd(
                    adSlotHolder,
                    section,
                    isPrimary,
                    slotWidth,
                    slotHeight,
                    keywords,
                    null,
                    buildAdRequestParams,
                    false,
                    null
                )
            } else {
                val item = ad.item
                // The redirect route needs a unit id from either the section or the item itself. A
                // redirect item with neither falls through to the validity checks below.
                if (ad.ad_type == "native" && item != null && item.isDfpRedirect && (adUnit != null || ad.item!!.dfp_unit_id != null)) {
                    // With forceDfp, the section's GAM unit replaces whatever unit id the holder's
                    // ad item already had.
                    if (forceDfp && adUnit != null) {
                        // Use the section's GAM ad unit
                        adSlotHolder.ad.item!!.dfp_unit_id = adUnit.unit_id
                    }
                    // This only checks that an exact 300x250 size is among the banner sizes. The
                    // size object itself is not used further.
                    val square = adSizes.firstOrNull { it.width == 300 && it.height == 250 }
                    if (preferSquare && square != null) {
                        // With a 300x250 slot, combine the DFP and TAM ad requests together.
                        val fetchTime = System.currentTimeMillis()
                        // The start time is taken before the Amazon targeting request is
                        // subscribed on the IO scheduler, and the merger receives it along with
                        // all the DFP arguments. Here the promoted-content flag is whether a
                        // second ad qualified, not config.enablePromotedContent as in the plain
                        // route.
                        RxUtils.subscribeOnIo(DfpAdLoader.loadAmazonTargeting()).O(
                            TamTargetingMerger(
                                ad,
                                fetchTime,
                                adSlotHolder,
                                section,
                                isPrimary,
                                slotWidth,
                                slotHeight,
                                keywords,
                                adSizes,
                                buildAdRequestParams,
                                config,
                                promotedContentAd != null,
                                promotedContentAd,
                                forceDfp
                            )
                        )
                    } else {
                        // DFP native ad which redirects to another DFP native ad
                        DfpAdLoader.loadDfpNativeAd(
                            adSlotHolder,
                            section,
                            isPrimary,
                            slotWidth,
                            slotHeight,
                            keywords,
                            adSizes,
                            buildAdRequestParams,
                            config.enablePromotedContent,
                            promotedContentAd,
                            forceDfp
                        )
                    }
                } else if (ad.isValid && !ad.isThirdPartyNetworkAd) {
                    // A VAST ad that this slot can't play is rejected with an error instead of
                    // being attached.
                    if (ad.isVast() && !canPlayVast) {
                        l_2.J(IllegalArgumentException("Can't place a vast video ad because not enough time has past since last video ad watched time or not in first ad slot"))
                    } else {
                        // The ad info is already there without preloading, so just attach it.
                        DfpAdLoader.attachAdHolderToItems(adSlotHolder)
                        // No loading is needed on this path, so the holder itself is the result.
                        l_2.d0(adSlotHolder)
                    }
                } else {
                    // Any other case ends here, including invalid ads and third-party network ads
                    // that matched none of the routes above.
                    l_2.J(IllegalArgumentException("Unknown ad type: ${ad.ad_type}"))
                }
            })

        // Whichever route was chosen, its result is handed to BrandSafetyLookup together with the
        // original ad and the holder.
        return adObservable.O(BrandSafetyLookup(ad, adSlotHolder))
    }

    /**
     * Delegating here lets the loader be passed directly wherever an RxJava Function over the
     * tracking Optional is expected.
     */
    override fun apply(t: Optional<String?>): ObservableSource<out AdSlotHolder> = loadAd(t)
}
