package flipboard.model

import flipboard.json.ImageLoader

/**
 * An ad served for a slot in a feed.
 */
class Ad : ImageLoader() {
    /** The ad's id on the ad server, reported with what the user does with it. */
    @JvmField
    var ad_id: String? = null
    var metric_values: AdMetricValues? = null
    /** Index of the page of a paginated section that the ad goes on. */
    var page: Int = 0
    /** The item the ad shows; none for a "no-ad" answer. */
    var item: FeedItem? = null
    /**
     * How many feed entries the ad was placed after beyond its minimum; reported with its
     * impression.
     */
    var adDrift: Int = 0
    /** "native", "custom", "banner", "video", "mraid", or "no-ad" for an answer without an ad. */
    var ad_type: String? = null
    var sub_type: String? = null
    /** The ad server's value for this ad's impression, sent back when it is shown. */
    var impressionValue: String? = null
    /** URLs to call when the ad is shown. */
    var impression_tracking_urls: List<String>? = null
    /** URLs to call when the ad is tapped. */
    var click_tracking_urls: List<String>? = null
    /** The viewability vendors' scripts to run while the ad is on screen (open measurement). */
    var vendor_verification_scripts: List<VendorVerification>? = null
    /** A rich-media ad that carries its own measurement scripts: a measurement session is made for its web view. */
    var opensdk_preembedded: Boolean = false
    /** The ad's own open-measurement session (of the ad network) was started, once. */
    @Transient
    var gamOmStarted: Boolean = false
    /** A tap opens the ad's click URL (a deep link into another app) instead of the ad's content. */
    var deeplink_clicks: Boolean = false
    /**
     * Where the ad's brand safety service keeps what the ad must not be shown beside (its
     * [BrandSafetyKeys]); none: the ad may go anywhere.
     */
    var brandsafety: String? = null

    /** The ad's number among the feed's ads, from 1, as the server counts them. */
    var position: Int = 0
    /** How many content items must come between the previous ad and this one. */
    var min_items_before_shown: Int = 0
    /** The feed the ad was asked for (set on arrival). */
    var sectionId: String? = null
    /** Whether the impression was reported (once per ad). */
    @Transient
    var impressionLogged: Boolean = false

    /** For a full page ad: how many pages after the one being read it goes (1 at least). */
    var min_pages_before_shown: Int = 0

    /** A full page ad's pictures, in several sizes; none for an ad that shows an item. */
    var assets: List<Asset>? = null

    /** A full page ad's buttons, shown in a row over its picture; none: no buttons. */
    @JvmField
    var button_info: ButtonInfo? = null

    /** A full page ad's video, which its video buttons play; none: it has none. */
    @JvmField
    var video_info: VideoInfo? = null

    /** The companion ads shown with a promoted collection, and where. */
    var companion_ads: List<CompanionAds>? = null

    /** The ad shown on the page after this one (a companion of a promoted post), once loaded. */
    @Transient
    var dfp_companion_ad: flipboard.service.AdMetricsReporter.AdSlotHolder? = null

    /** The page of a flipped section the ad was placed on, -1 until it is. */
    @Transient
    var placementIndex: Int = -1

    /** The ad shows an item among the section's own (a full page ad shows only its picture). */
    val isNative: Boolean get() = assets.isNullOrEmpty()

    /**
     * The picture of a full page ad that fits a page of [width] x [height] best: the closest in
     * shape, then the smallest not smaller than the page; [isBriefing] takes the landscape shape.
     */
    fun getBestAssetToDisplay(width: Int, height: Int, isBriefing: Boolean): Asset? {
        val candidates = assets.orEmpty().filter { it.url != null && it.width > 0 && it.height > 0 }
        if (candidates.isEmpty() || width <= 0 || height <= 0) return candidates.firstOrNull()
        val pageRatio = if (isBriefing) maxOf(width, height).toFloat() / minOf(width, height) else width.toFloat() / height
        return candidates.minWithOrNull(
            compareBy<Asset> { Math.abs(it.width.toFloat() / it.height - pageRatio) }
                .thenBy { if (it.width >= width && it.height >= height) 0 else 1 }
                .thenBy { it.width * it.height }
        )
    }

    /** One picture of a full page ad, and the URL a tap opens. */
    class Asset {
        var url: String? = null
        var width: Int = 0
        var height: Int = 0
        var click_url: String? = null
        var metric_values: AdMetricValues? = null
    }

    /** The buttons of a full page ad, and whether the gradient under them is left out. */
    class ButtonInfo {
        @JvmField
        var buttons: List<Button>? = null
        @JvmField
        var disable_gradient: Boolean = false

        override fun toString(): String = "buttons ${buttons.orEmpty().map { it.text }}" + if (disable_gradient) " (no gradient)" else ""
    }

    /**
     * One button of a full page ad: its text and icon, in its colour ("#RRGGBB" or "#AARRGGBB");
     * a tap opens [click_url], or plays the ad's video when [video_supported].
     */
    class Button {
        @JvmField
        var text: String? = null
        @JvmField
        var icon_url: String? = null
        @JvmField
        var click_url: String? = null
        @JvmField
        var video_supported: Boolean = false
        @com.google.gson.annotations.SerializedName("color")
        var colorString: String? = null

        /** The button's colour; white when it names none (or none that reads). */
        fun getColor(): Int = try {
            android.graphics.Color.parseColor(colorString ?: "#FFFFFF")
        } catch (e: IllegalArgumentException) {
            android.graphics.Color.WHITE
        }
    }

    /** A video ad's video: where it plays from, its metric URLs, and whether it is upright. */
    class VideoInfo {
        @JvmField
        var url: String? = null
        var metric_values: AdMetricValues? = null
        /** The video is portrait (taller than wide). */
        var vertical: Boolean = false
    }

    /** The server's answer that there is no ad for the slot (the slot stays, empty). */
    val isNoAd: Boolean get() = ad_type == "no-ad"

    /** The ad came with what it needs to show: its kind (an ad or "no-ad"). */
    val isValid: Boolean get() = ad_type != null

    /** A video ad from the ad network (GAM): its native ad holds a video. */
    val isDfpVideoAd: Boolean get() = item?.dfpUnifiedNativeAd?.mediaContent?.hasVideoContent() == true

    /** What the winning bid of the app's ad server (Flint) pays, for the ad network's auction. */
    var flcpm: String? = null

    /** Who won the app's ad server's auction. */
    var flint_bidder: String? = null

    /** The ad's id in the app's ad server. */
    var flint_ad_id: String? = null

    /** The ad server's id of the query that brought the ad (reports name the ad by it). */
    var queryId: Long? = null

    /** The ad server's order the ad belongs to. */
    var orderId: String? = null

    /** The class of the ad network's adapter that served the ad, when one did. */
    var mediation_adapter_class_name: String? = null

    fun getMediationAdapterClassName(): String? = mediation_adapter_class_name

    fun setMediationAdapterClassName(name: String?) {
        mediation_adapter_class_name = name
    }

    /** How long the ad network took to answer for this ad, in ms, summed over its loads. */
    @Transient
    var loadingTime: Long = 0

    /** Why the app's own ad was shown instead of the network's (e.g. "GAM_nofill_1.5"). */
    @Transient
    var impressionReason: String? = null

    /** The ad network's line item and creative that served the ad. */
    @Transient
    var lineItemId: String? = null
    @Transient
    var creativeId: String? = null

    /** The promoted collection (franchise) the ad shows, and its item type. */
    @Transient
    var franchiseId: String? = null
    @Transient
    var franchiseType: String? = null

    /** An ad that another network's SDK fills (sub type "facebook"); that SDK is not in the app. */
    val isThirdPartyNetworkAd: Boolean get() = sub_type == "facebook"

    /** A video ad (its item plays a VAST video). */
    fun isVast(): Boolean = item?.isVast == true
}
