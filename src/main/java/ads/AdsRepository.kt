package ads

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import flipboard.model.FeedItem
import flipboard.service.AdMetricsReporter
import flipboard.service.AppSettings
import flipboard.service.Section
import flipboard.util.Logger
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import com.google.android.gms.ads.AdSize

/**
 * Banner ads for the article viewer (the DI graph's DetailConfig): whether a slot may be filled,
 * how often a shown banner is replaced, and one banner query on Google Ad Manager, which loads an
 * [AdManagerAdView] for the section's ad unit and resumes when it has loaded (the view) or failed
 * (null).
 */
class AdsRepository {

    /** Milliseconds between a banner being shown and the next query; null: the first banner stays. */
    fun refreshInterval(): Long? =
        AppSettings.get().detailBannerAdRefreshIntervalSeconds.takeIf { it > 0 }?.let { it * 1000L }

    /** Whether a banner may be queried for [config]. */
    fun canQuery(config: AdQueryConfig): Boolean =
        !config.adUnitId.isNullOrBlank() && config.sizes.isNotEmpty()

    /**
     * Queries one banner for a slot [containerWidthDp] wide and at most [maxHeightDp] high: with
     * [adaptiveSize] the slot's own size is asked for, otherwise [AdQueryConfig.sizes] that fit.
     * [queryIndex] counts the queries of this slot (0 first, then refreshes). Returns the loaded
     * ad view, or null when no ad came.
     */
    suspend fun query(
        context: Context,
        config: AdQueryConfig,
        section: Section,
        feedItem: FeedItem?,
        containerWidthDp: Int,
        maxHeightDp: Int,
        adaptiveSize: Boolean,
        metricsReporter: AdMetricsReporter?,
        queryIndex: Int
    ): AdManagerAdView? {
        val adUnitId = config.adUnitId ?: return null
        val sizes = if (adaptiveSize) {
            listOf(AdSize(containerWidthDp, maxHeightDp))
        } else {
            config.sizes.filter { it.width <= containerWidthDp && it.height <= maxHeightDp }.map { AdSize(it.width, it.height) }
        }
        if (sizes.isEmpty()) {
            return null
        }
        val request = AdManagerAdRequest.Builder().apply {
            addCustomTargeting("section_id", config.sectionId)
            addCustomTargeting("refresh", queryIndex.toString())
            feedItem?.id?.let { addCustomTargeting("item_id", it) }
            // Requests that may not use personal data are marked non-personalised.
            if (!config.isAdPersonalizationAllowed) {
                addCustomTargeting("npa", "1")
            }
        }.build()
        return suspendCancellableCoroutine { continuation ->
            val adView = AdManagerAdView(context)
            adView.adUnitId = adUnitId
            adView.setAdSizes(*sizes.toTypedArray())
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    if (continuation.isActive) continuation.resume(adView)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (log.isLoggable()) {
                        Log.d(log.tag, "banner for $adUnitId failed: ${error.code} ${error.message}")
                    }
                    adView.destroy()
                    if (continuation.isActive) continuation.resume(null)
                }
            }
            continuation.invokeOnCancellation { adView.post { adView.destroy() } }
            adView.loadAd(request)
        }
    }

    companion object {
        private val log = Logger.create("banner-ads")
    }
}
