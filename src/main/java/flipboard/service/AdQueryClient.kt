package flipboard.service

import flipboard.model.FlintObject
import flipboard.util.ImaAdTagHelper
import io.reactivex.rxjava3.core.Observable
import pb.l_2

/**
 * One query of the ad server (flint) outside a feed's ad slots, such as the ad before a video
 * ([placement] "preroll"): the ads it answers for the feed [feedId].
 */
object AdQueryClient {

    /**
     * Asks the ad server for ads for [feedId] at [pageIndex] (the override and impression values
     * as the feed's queries send them; null: the app's own overrides, none). [queryParams] (the
     * targeting an ad request carries) and [placement] go as its custom parameters. With
     * [requestFlintAds] false nothing is asked and the answer holds no ads.
     */
    @JvmStatic
    fun queryFlintAds(
        feedId: String?,
        pageIndex: Int,
        adOverride: String?,
        orderOverride: String?,
        impressionValue: String?,
        impressionEvent: String?,
        impressionTimestamp: Long?,
        pagesSinceLastAd: Int?,
        fromBriefing: Boolean,
        requestFlintAds: Boolean,
        queryParams: Map<String, Any>?,
        placement: String? = null,
    ): l_2<FlintObject> {
        if (!requestFlintAds) {
            return l_2.wrap(Observable.just(FlintObject()))
        }
        val params = LinkedHashMap<String, Any>()
        queryParams?.let { params.putAll(it) }
        placement?.let { params["placement"] = it }
        if (fromBriefing) params["briefing"] = "1"
        return AdMetricsReporter.flint.postQuery(
            sectionId = feedId,
            pageIndex = pageIndex,
            adOverride = adOverride ?: FlintOverrides.adOverride,
            orderOverride = orderOverride ?: FlintOverrides.orderOverride,
            impressionValue = impressionValue,
            impressionEvent = impressionEvent,
            impressionTimestamp = impressionTimestamp,
            pagesSinceLastAd = pagesSinceLastAd,
            connectionType = null,
            rootTopic = null,
            refresh = pageIndex == 0,
            autoPlayVideo = null,
            abTests = null,
            isNgl = null,
            ccpaStrings = null,
            usNatStrings = null,
            adFormats = null,
            gdprStrings = null,
            customParams = ImaAdTagHelper.customParams(params),
            lat = null,
            lon = null,
            eids = null,
        )
    }
}
