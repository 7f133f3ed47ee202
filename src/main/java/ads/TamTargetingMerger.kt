/*
 * Receives TAM custom targeting key-values and starts the native ad load for a slot with them.
 * apply first adds the time elapsed since startTimeMillis to the ad's loadingTime. It then calls
 * DfpAdLoader.loadDfpNativeAd with the constructor's slot settings and with the result of Qb.N_2.q
 * applied to the TAM values and extraTargeting.
 */
package ads

import app.ads.AdSlotConfig
import flipboard.model.Ad
import flipboard.model.DfpAdSize
import flipboard.service.AdMetricsReporter.AdSlotHolder
import flipboard.service.Section
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

class TamTargetingMerger(
    private val ad: Ad,
    private val startTimeMillis: Long,
    private val adSlotHolder: AdSlotHolder,
    private val section: Section?,
    private val flag: Boolean,
    private val width: Int,
    private val height: Int,
    private val keys: List<String>,
    private val sizes: List<DfpAdSize>,
    private val extraTargeting: Map<String, Any>,
    private val config: AdSlotConfig,
    private val useFallbackAd: Boolean,
    private val fallbackAd: Ad?,
    private val lastFlag: Boolean
) : Function<Map<String, Any>, ObservableSource<out AdSlotHolder>> {
    override fun apply(tamCustomTargetingKeyValues: Map<String, Any>): ObservableSource<out AdSlotHolder> {
        // Accumulates rather than overwrites: with startTimeMillis at 1000 and a clock reading of
        // 1350, 350 ms is added to any earlier loadingTime.
        ad.loadingTime += System.currentTimeMillis() - startTimeMillis
        // The fallback ad is passed only when useFallbackAd is true; otherwise null is passed.
        return DfpAdLoader.loadDfpNativeAd(
            adSlotHolder,
            section,
            flag,
            width,
            height,
            keys,
            sizes,
            Qb.N_2.q(tamCustomTargetingKeyValues, extraTargeting),
            config.enablePromotedContent,
            if (useFallbackAd) fallbackAd else null,
            lastFlag
        )
    }
}
