package flipboard.util

import ads.reporting.AdTrackingHelper
import ads.reporting.BrandSafetyTargetingKeys
import android.net.Uri
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdUnitOverrides
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.net.URLEncoder

/**
 * The IMA ad tag (a VAST request to the ad network, Google Ad Manager) for the ad before a video:
 * the section's ad unit (or the pre-roll unit set in the ad settings), a video player's slot, the
 * video's page, and the targeting an ad request carries (the unit's own values, the ad server's
 * winning bid [flintAd] when there is one, the video's brand-safety keys).
 */
object ImaAdTagHelper {

    private const val AD_TAG_BASE = "https://pubads.g.doubleclick.net/gampad/ads"

    /** The ad tag, or null when no ad unit is known for [section] (no pre-roll can be asked for). */
    @JvmStatic
    fun createAdTagUri(section: Section, item: FeedItem, flintAd: Ad?, contentKeys: BrandSafetyTargetingKeys?): String? {
        val adUnit = section.meta.adHints?.gamAdUnit
        val unitId = AdUnitOverrides.prerollUnitIdOverride ?: adUnit?.unit_id ?: return null
        val targeting = AdTrackingHelper.buildAdRequestParams(
            false, FlipboardManager.instance.isBoxerApp, 0, true, adUnit, contentKeys, flintAd,
        )
        targeting["section_id"] = section.remoteId
        item.idString?.let { targeting["item_id"] = it }
        return Uri.parse(AD_TAG_BASE).buildUpon()
            .appendQueryParameter("iu", unitId)
            .appendQueryParameter("sz", "640x480")
            .appendQueryParameter("gdfp_req", "1")
            .appendQueryParameter("output", "vast")
            .appendQueryParameter("env", "vp")
            .appendQueryParameter("unviewed_position_start", "1")
            .apply { item.sourceURL?.let { appendQueryParameter("url", it).appendQueryParameter("description_url", it) } }
            .appendQueryParameter("cust_params", customParams(targeting))
            .appendQueryParameter("correlator", System.currentTimeMillis().toString())
            .build()
            .toString()
    }

    /** Targeting as an ad request's custom parameters: "key=value" pairs joined by "&", a list's values by ",". */
    @JvmStatic
    fun customParams(values: Map<String, Any>): String = values.entries.joinToString("&") { (key, value) ->
        val text = if (value is Collection<*>) value.joinToString(",") else value.toString()
        "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(text, "UTF-8")}"
    }
}
