/*
 * Holds on/off flags for ad formats; only promoted content defaults to off.
 */
package app.ads

class AdSlotConfig(
        val enable300x250Ads: Boolean = true,
        val enable300x600Ads: Boolean = true,
        val enable360x470Ads: Boolean = true,
        val enableFullPageAds: Boolean = true,
        val enablePromotedContent: Boolean = false)
