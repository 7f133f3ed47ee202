/*
 * Extension helpers for ads. One tears down the view and native ad objects behind an ad slot,
 * choosing by the view's concrete type. Others test whether an ad's item declares a given MRAID
 * size. One decides whether brand safety applies by walking the item's ad kind in a fixed order
 * and reading the matching AppSettings flag.
 */
package ads.reporting

import flipboard.gui.MraidAdItemView
import flipboard.gui.section.item.AdItemView
import flipboard.gui.section.item.NativeAdItemView
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdMetricsReporter
import flipboard.service.AppSettings

/**
 * Branches are tried top to bottom, so only the first type the view matches is handled. A null or
 * unrecognised view falls to the last branch, which destroys both the unified native ad and the
 * custom template ad held on the item.
 */
fun AdMetricsReporter.AdSlotHolder.destroyAd() {
    val adView: Any? = view

    when {
        adView is MraidAdItemView -> adView.destroyMraid()
        adView is NativeAdItemView -> adView.destroy()
        adView is AdItemView -> {
            ad.item?.dfpNativeCustomTemplateAd?.destroy()
            adView.pauseMraid()
        }
        else -> {
            ad.item?.dfpUnifiedNativeAd?.destroy()
            ad.item?.dfpNativeCustomTemplateAd?.destroy()
        }
    }
}

fun Ad.is300x250Mraid(): Boolean {
    return item?.hasAdSize(300, 250) ?: false
}

fun Ad.is300x600Mraid(): Boolean {
    return item?.hasAdSize(300, 600) ?: false
}

fun Ad.is360x470Mraid(): Boolean {
    return item?.hasAdSize(360, 470) ?: false
}

/**
 * Reads the item this ad refers to, falling back to the ad's own item. A null item gives false.
 * The first matching check wins: an MRAID ad returns false before any size is tested. A native
 * custom template ad uses its own isBrandSafetyAd flag instead of a setting.
 */
fun Ad.shouldUseBrandSafety(): Boolean {
    val item = this.item?.refersTo ?: this.item
    val shouldUseBrandSafety = item?.let {
        if (ad_type == "no-ad") {
            return false
        } else if (it.dfpNativeCustomTemplateAd != null) {
            return it.isBrandSafetyAd
        } else if (it.isNativeAdx) {
            return AppSettings.getInstance().useBrandSafetyWithNativeSystemTemplateAds
        } else if (it.isMraidAd) {
            return false
        } else if (it.isMraidFullBleed) {
            return AppSettings.getInstance().useBrandSafetyWithFullscreenBannerAds
        } else if (is300x250Mraid()) {
            return AppSettings.getInstance().useBrandSafetyWith300x250BannerAds
        } else if (is300x600Mraid()) {
            return AppSettings.getInstance().useBrandSafetyWith300x600BannerAds
        } else if (is360x470Mraid()) {
            return AppSettings.getInstance().useBrandSafetyWith360x470BannerAds
        }
        return false
    } ?: false
    return shouldUseBrandSafety
}

/**
 * A plain MRAID item compares its single size. An MRAID adx item searches its dfp_ad_sizes list,
 * so sizes [320x50, 300x250] match a query for 300x250. Any other item gives false.
 */
fun FeedItem.hasAdSize(width: Int, height: Int): Boolean {
    return if (isMraidAd) {
        size?.let { it.width == width && it.height == height } ?: false
    } else if (isMraidAdx) {
        val size = dfp_ad_sizes?.find { it.width == width && it.height == height }
        size != null
    } else false
}
